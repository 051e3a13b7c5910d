/*
 * Schedules, saves, cancels and lists local notifications through AlarmManager and a
 * SharedPreferences file, and registers the device with GCM or ADM depending on the "SKProvider"
 * property. Each local notification is sent to the configured AlarmReceiver subclass through a
 * broadcast PendingIntent. Its id, the fire time in seconds, is both the request code and the
 * preference key, which lets the cancel methods rebuild a matching PendingIntent. Scheduling first
 * prunes past entries, then saves the new one as JSON, then sets the alarm. The compatibility hook
 * is static so AlarmReceiver can consult it without an instance, and each constructor call
 * replaces it.
 */
package com.belbeza.notifications;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.google.android.gcm.GCMRegistrar;
import com.belbeza.utils.ContextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class NotificationService 
{
	/**
	 * May be null, in which case gameWillProcessNotification always returns false and
	 * registeredCallback does nothing.
	 */
	private static INotificationCompatibility compatibility;
	private final String TAG = "Belbeza NotifService";
	
    private final Class<?> intentClass;
    private String SaveDataName = "scheduledLocalNotifications";
    private ContextUtils utils;

    public NotificationService(Class<?> intentClass, Context context, INotificationCompatibility compatibility)
    {
    	NotificationService.compatibility = compatibility;
    	// Only AlarmReceiver or a subclass is accepted, because the scheduled broadcasts go to
    	// this class and its scheduleNotification builds the notification.
    	if (AlarmReceiver.class.isAssignableFrom(intentClass) == false)
			throw new IllegalArgumentException("The class received is not an alarm receiver!");
    	this.intentClass = intentClass;
    	this.utils = ContextUtils.get(context);
    }

    /**
	 * This method will check if the game itself will do something with the notification received
	 * @param notificationIntent The notification received from the current push provider
	 * @param ctx 
	 * @return true if the game will do something with the notification data, false otherwise
	 */
    public static boolean gameWillProcessNotification(Intent notificationIntent, Context ctx, boolean isPush)
    {
    	// Without a registered hook the result is false, so the receiver shows the notification
    	// itself.
    	return (compatibility != null && compatibility.gameWillProcessNotification(notificationIntent, isAppIsInBackground(ctx), isPush));
    }
    
    /**
     * Invoked when the device is successfully registered
     */
    public static void registeredCallback()
    {
    	if (compatibility != null)
		{
			compatibility.registeredCallback();
		}
    }

    /**
     * Will check if the app is in background or in foreground
     * @param context
     * @return true if the app is in background or false if not
     */
    private static boolean isAppIsInBackground(Context context) 
    {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        
        // Above KITKAT_WATCH, the app counts as foreground only when a process with
        // IMPORTANCE_FOREGROUND lists this package. Older versions check the top activity of the
        // most recent task instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
        {
        	List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        	for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses)
        	{
        		if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
        		{
        			for (String activeProcess : processInfo.pkgList)
        			{
        				if (activeProcess.equals(context.getPackageName()))
						{
        					return false;
        				}
        			}
        		}
        	}
        }
        else
        {
        	List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        	ComponentName componentInfo = taskInfo.get(0).topActivity;
        	
        	if (componentInfo.getPackageName().equals(context.getPackageName()))
        	{
        		return false;
        	}
        }
        // Reached when no foreground match was found.
        return true;
    }
    
    /**
     * Creates a notification with the given wrapper passed 
     * @param activity
     * @param triggerAtMs
     * @param wrapper
     */
    public void setLocalNotification(Activity activity, long triggerAtMs, Notification wrapper)
    {
        Intent alarm = new Intent(activity, intentClass);
        // AlarmReceiver finds no "extraData" extra here, so it rebuilds the notification with
        // GenerateFromIntent from these extras.
        alarm.putExtras(wrapper.toBundle());
        
        // Pruning before saving leaves only future entries plus the new one in the saved set.
        clearOldLocalNotifications(activity);
        saveLocalNotification(activity, wrapper);
        
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same id,
        // so rescheduling within the same second updates the content.
        PendingIntent recurringAlarm = PendingIntent.getBroadcast(activity, wrapper.getId(), alarm, PendingIntent.FLAG_UPDATE_CURRENT);
        
        setLocalNotification(activity, triggerAtMs, recurringAlarm);
    }
    
    private void setLocalNotification(Activity activity, long triggerAtMs, PendingIntent recurringAlarm)
    {
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// From API 23 setExact is used; earlier versions use set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			alarms.setExact(AlarmManager.RTC_WAKEUP, triggerAtMs, recurringAlarm);
		}
		else
		{
			alarms.set(AlarmManager.RTC_WAKEUP, triggerAtMs, recurringAlarm);
		}
        
    }
    
    /**
     * Schedules a notification that repeats every rep milliseconds
     * @param wrapper
     * @param activity
     * @param triggerAtMs
     * @param rep
     */
    public void setRepeatingLocalNotification(Notification wrapper, Activity activity, long triggerAtMs, long rep)
    {
    	AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        Intent alarm = new Intent(activity, intentClass);
        alarm.putExtras(wrapper.toBundle());
        
        clearOldLocalNotifications(activity);
        saveLocalNotification(activity, wrapper);
        // With flags 0, an existing PendingIntent for this id keeps its earlier extras.
        PendingIntent recurringAlarm = PendingIntent.getBroadcast(activity, wrapper.getId(), alarm, 0);
        // rep is the interval in milliseconds between firings.
        alarms.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtMs, rep, recurringAlarm);
    }
    
    /**
     * Register the current device to the current notification provider (GCM or ADM)
     */
    public void registerForRemoteNotifications(Activity activity)
    {
    	try
    	{
    		// Any exception, including those from the GCMRegistrar checks, is logged and swallowed
    		// below.
    		String providerType = utils.getRequiredProperty("SKProvider");
    		Log.d(TAG, "Provider type " + providerType);
    		
    		if (useGCM(providerType))
    		{
    			GCMRegistrar.checkDevice(activity);
    			GCMRegistrar.checkManifest(activity);
		        // Registration is requested only when no id is stored; the result arrives in
		        // GCMIntentService.onRegistered.
		        if (GCMRegistrar.getRegistrationId(activity).length() == 0)
		        {
		        	GCMRegistrar.register(activity, utils.getProperty("GCMSenderID"));
		        }
			} 
			else if ("AMAZON".equalsIgnoreCase(providerType))
			{	
				ADM adm = new ADM(activity);
				
	            // As with GCM, registration starts only when ADM has no registration id yet.
	            if (adm.getRegistrationId() == null)
	            {
	                adm.startRegister();
	            }
			}
    	}
    	catch (Exception e)
    	{
    		Log.wtf(TAG, "There was an error initializing GCM: " + e.getMessage());
    		e.printStackTrace();
    	}
    }
    
    /**
     * Unregister the current device from the current notification provider (GCM only)
     */
    public void unregisterForRemoteNotifications(Activity activity)
    {
    	String providerType = utils.getRequiredProperty("SKProvider");
    	
    	if (useGCM(providerType))
		{
	        GCMRegistrar.unregister(activity);
	        
	        // Records the unregistration in the "GCMInfo" preferences and drops the stored "id".
	        SharedPreferences pref = activity.getSharedPreferences("GCMInfo", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			edit.putBoolean("unregistered", true);
			edit.remove("id");
			edit.apply();
		} 
		else if ("AMAZON".equalsIgnoreCase(providerType))
		{
			
		}
    }
    
    /**
     * Save the local notification passed to the system
     * @param activity
     */
    private void saveLocalNotification(Activity activity, Notification notif)
    {
        SharedPreferences prefs = activity.getSharedPreferences(SaveDataName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        Log.d(TAG, String.format("Saving scheduled local notification for fire date %s", notif.getId()));
		
        // The key is the id as a decimal string and the value is the compact JSON, so a second
        // notification with the same id overwrites the first.
        editor.putString(Integer.toString(notif.getId()), notif.toJSONString());
        editor.apply();
    }
    
    /**
     * Cancels a local notification based on the id of it
     * @param activity
     * @param id
     */
    public void cancelLocalNotification(Activity activity, int id)
    {
    	AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(activity, intentClass);
        // Extras are not part of PendingIntent matching, so a bare intent for the same class with
        // the same request code matches the scheduled alarm.
        PendingIntent recurringAlarm = PendingIntent.getBroadcast(activity, id, i, 0);
        alarms.cancel(recurringAlarm);
    }
    
    /**
     * Cancel all local notification scheduled
     * @param activity
     */
    public void CancelAllLocalNotifications(Activity activity)
    {
        AlarmReceiver.resetNumberOfNotifications();
        
    	SharedPreferences prefs = activity.getSharedPreferences(SaveDataName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        Map<String, ?> keys = prefs.getAll();
        for (Map.Entry<String, ?>entry : keys.entrySet()) 
        {
        	// Each key is an id written by saveLocalNotification, so the rebuilt PendingIntent
        	// matches the scheduled alarm.
        	int notifId = Integer.valueOf(entry.getKey());
        	Intent intent = new Intent(activity, intentClass);
        	PendingIntent sender = PendingIntent.getBroadcast(activity, notifId , intent, PendingIntent.FLAG_UPDATE_CURRENT);
        	alarms.cancel(sender);
        	
        	Log.d(TAG, "Cancelling all local notifications, current with key " + entry.getKey());
        	
        	// Removals collect in the editor and are written once by apply after the loop.
        	editor.remove(entry.getKey());
		}
        
        editor.apply();
    }
    
    /**
     * Return the current registration token
     */
    public String getRegistrationToken(Activity activity)
    {
    	return GCMRegistrar.getRegistrationId(activity);
    }
    
    /**
     * Removes all the pending notifications that have been fired at this time
     */
    public void clearOldLocalNotifications(Activity activity){
        SharedPreferences prefs = activity.getSharedPreferences(SaveDataName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        Date currentDate = new Date();
        Map<String, ?> keys = prefs.getAll();
        for (Map.Entry<String, ?>entry : keys.entrySet()) 
        {
        	// Keys are fire times in seconds, compared with the current time in seconds: at
        	// 1700000000500 ms, key "1700000000" is removed and "1700000001" is kept.
        	Integer fireTime = Integer.valueOf(entry.getKey()) ;
			if (currentDate.getTime()/1000 >= fireTime)
        	{
            	Log.d(TAG, "Removing old local notification with key " + entry.getKey());
            	editor.remove(entry.getKey());
			}
		}
        
        editor.apply();
    }
    
    /**
     * Returns all the saved scheduled notifications
     */
    @SuppressWarnings("unchecked")
    public List<?> getScheduledLocalNotifications(Activity activity)
    {
        List<Map<String, Object>> notifications = new ArrayList<Map<String, Object>>();
        SharedPreferences prefs = activity.getSharedPreferences(SaveDataName, Context.MODE_PRIVATE);
        
        Map<String, ?> keys = prefs.getAll();
        for (Map.Entry<String, ?>entry : keys.entrySet()) 
        {
        	// Each saved JSON value is parsed back and returned in the long-key map form.
        	Notification notif = new Notification((String)entry.getValue());
			notifications.add(notif.getOriginalMap());
		}
        
        return notifications;
    }
    
    /**
     * Dismisses all currently shown messages
     */
    public void clearShowingNotifications(Activity activity)
    {
    	NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    	nm.cancelAll();
    }
    
    private static boolean useGCM(String providerType)
    {
    	// Both "GOOGLE" and "SAMSUNG" select GCM, compared without regard to case.
    	return "GOOGLE".equalsIgnoreCase(providerType) || "SAMSUNG".equalsIgnoreCase(providerType);
    }
    
    public String GetUserInfo(Activity activity) 
    	{
    	// Reads the "userInfo" extra that AlarmReceiver puts on the launch intent.
    	return activity.getIntent().getStringExtra("userInfo");
}
    
}
