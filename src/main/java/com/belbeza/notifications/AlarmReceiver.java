package com.belbeza.notifications;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.belbeza.utils.ContextUtils;

/**
 * Receives the alarm broadcast for a local notification, builds the notification and posts it
 * unless the game hook says it will handle the data itself.
 */
public class AlarmReceiver extends BroadcastReceiver
{
	private final String TAG = "Belbeza AlarmReceiver";
	
    private static int numberOfNotifications = 0;
    
    /**
     * Resets the notification number which appears in the bottom right of the notification popup.
     */
    public static void resetNumberOfNotifications()
    {
        numberOfNotifications = 0;
    }
    
    
    @Override
    public void onReceive(final Context context, final Intent _intent)
    {
    	Log.d(TAG, "Received notification in AlarmReceiver class");
    	
        // Work runs off the main thread because building the notification may download a large
        // image over the network; goAsync keeps the process alive until it is done.
        final PendingResult result = goAsync();
        new AsyncTask<Void, Void, Void>()
        {

            @Override
            protected Void doInBackground(Void... params)
            {
            	try
            	{
            		scheduleNotification(context, _intent);
            	}
            	finally
            	{
            		result.finish();
            	}
            	
                return null;
            }

        }.execute();  
    }
    
    /**
     * Schedules and shows the notification
     */
    protected void scheduleNotification(Context context, Intent intent)
    {
		// See if we received a extra data
    	String extraData = intent.getStringExtra("extraData");
    	Notification notif;
    	// A non-empty "extraData" extra is JSON in the form written by Notification.toJSONString;
    	// otherwise the fields come from the separate extras written by Notification.toBundle.
    	if (extraData != null && extraData.equals("") == false)
    	{
    		notif = new Notification(extraData);
    	}
    	else
    	{
    		notif = Notification.GenerateFromIntent(intent);
    	}
		
        String alertTitle;
        if (notif.getAlertTitle() != null)
            alertTitle = notif.getAlertTitle();
        else
            alertTitle = ContextUtils.get(context).getApplicationName();
        
        Intent notificationIntent;
		// A non-empty bundle name opens that package's launcher activity instead of this app's.
		if (notif.getBundle() != null && notif.getBundle().equals("") == false)
        {
	        PackageManager pm = context.getPackageManager();
	        notificationIntent = pm.getLaunchIntentForPackage(notif.getBundle());
        }
        else
        	notificationIntent = ContextUtils.get(context).getLaunchIntent();
        // A bundle package that is not installed or has no launcher activity opens this app instead.
        if (notificationIntent == null)
        	notificationIntent = ContextUtils.get(context).getLaunchIntent();
        
		notificationIntent.putExtra("extendedTitle", alertTitle);
        notificationIntent.putExtra("extendedText", notif.getAlertBody());
        notificationIntent.putExtra("userInfo", notif.getUserInfo());
        
        // Passes isPush as false because this path only handles local alarms; when the hook
        // returns true nothing is shown.
        boolean gameWillProcessNotification = NotificationService.gameWillProcessNotification(notificationIntent, context, false);
        
        if (gameWillProcessNotification == false) {
            // The request code is the notification id (fire time in seconds), so two notifications
            // due in the same second share one PendingIntent and FLAG_UPDATE_CURRENT replaces the
            // earlier extras.
            PendingIntent lPendIntent = PendingIntent.getActivity(context, notif.getId(), notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            
            android.app.Notification notification = createNotificationBuilder(context, notif, lPendIntent).setContentTitle(alertTitle).build();
            
            notificationIntent.putExtra("openApp", true);
            
            setNotificationMessage(context, notificationIntent, notification, notif.getId());
        }
    }
    
    /**
     * Allows the extending class to customize the notification (sound, light, etc.) when you're overriding this method.
     */
    protected NotificationCompat.Builder createNotificationBuilder(Context context, Notification wrapper, PendingIntent lPendIntent)
    {
        return Notifier.createNotificationBuilder(context, wrapper, lPendIntent);
    }
    
    /**
     * Allows the extending class to show the notification when you're overriding this method.
     */
    protected void setNotificationMessage(Context context, Intent intent, android.app.Notification lNot, int id)
    {
        Notifier.setNotificationMessage(context, intent, lNot, id);
    }
}
