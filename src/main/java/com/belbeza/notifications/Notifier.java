/*
 * Builds and posts notifications for the alarm receivers. createNotificationBuilder fills in icon,
 * texts, defaults, a running number, color, sound, lights and an expanded style, downloading a
 * picture when an image URL is given. setNotificationMessage then posts the built notification
 * under an id. AlarmReceiver calls the builder on a background thread because the download blocks.
 * numberOfNotifications is static, so it increases with each notification built in this process.
 */
package com.belbeza.notifications;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.belbeza.utils.ContextUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Notifier
{
    private static final String TAG = "Belbeza notifier";
    public static final String SMALL_ICON = "ic_gcm_notification";
    private static int numberOfNotifications = 0;
    private static boolean sound = true;
    private static boolean light = true;
    
    public static void setNotificationMessage(Context context, Intent intent, android.app.Notification lNot, int id)
    {
        // Sets LED timing to 200 ms on and 200 ms off; posting with an id that is already showing
        // replaces that notification.
        lNot.ledOnMS = 200;
        lNot.ledOffMS = 200;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, lNot);
    }
    
    public static NotificationCompat.Builder createNotificationBuilder(Context ctx, Notification wrapper, PendingIntent lPendIntent)
    {
    	// A null image is turned into "", which skips the download below.
    	return Notifier.createNotificationBuilder(ctx, 
    			wrapper.getAlertTitle(), 
    			wrapper.getAlertBody(), 
    			lPendIntent, 
    			wrapper.getLargeImage() != null && wrapper.getLargeImage().length() > 0 ? wrapper.getLargeImage() : "", 
    			wrapper.getColor());	
    }
    
    /*
     * This method builds the notification for the given content
     */
    public static NotificationCompat.Builder createNotificationBuilder(Context context, String alertTitle, String alertBody, PendingIntent lPendIntent, String bigImage, int color)
    {
        int icon = 0;
        int defaults = android.app.Notification.DEFAULT_ALL;

        PackageManager pm = context.getPackageManager();
        // Removes DEFAULT_VIBRATE from DEFAULT_ALL when the app lacks the VIBRATE permission, so
        // the defaults ask only for what the app holds.
        if (pm.checkPermission(Manifest.permission.VIBRATE, context.getPackageName()) != PackageManager.PERMISSION_GRANTED)
        {
            defaults &= ~android.app.Notification.DEFAULT_VIBRATE;
        }

        // small icon
        icon = ContextUtils.get(context).getDrawable("GCMNotificationIcon", SMALL_ICON);
        // Falls back to the application icon; appIcon itself returns 0 if the package lookup
        // fails.
        if (icon == 0)
        {
        	icon = Notifier.appIcon(context);
        }

        // The counter is pre-incremented, so the first notification shows 1.
        NotificationCompat.Builder lBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(icon)
                .setContentTitle(alertTitle)
                .setTicker(alertBody)
                .setContentText(alertBody)
                .setAutoCancel(true)
                .setDefaults(defaults)
                .setNumber(++numberOfNotifications);
        
        // Color is applied only from Lollipop on and only when nonzero, in line with 0 meaning
        // unset in Notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && color != 0)
		{
        	lBuilder.setColor(color);
		}
        
        // Both flags start true, and nothing in this class changes them.
        if (sound)
        {
            lBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        
        if (light)
        {
            lBuilder.setLights(Color.GREEN, 3000, 3000);
        }
        
        boolean usesBigImage = false;
        // The download blocks the calling thread; if it fails or decodes to null, BigTextStyle is
        // used below instead.
        if (bigImage != null && bigImage.equals("") == false) 
        {
        	Bitmap picture = getBitmapFromURL(bigImage);
        	if (picture != null)
			{
        		usesBigImage = true;
        		 
            	lBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                .bigPicture(picture)
                .setSummaryText(alertBody));
			}
		}
        
        Log.d(TAG, "Uses big image: " + usesBigImage);
        
        if (usesBigImage == false)
		{
        	lBuilder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(alertBody));
		}
        
        lBuilder.setContentIntent(lPendIntent);

        return lBuilder;
    }

    private static int appIcon(Context context)
    {
        int appIcon = 0;
        String packageName = context.getApplicationContext().getPackageName();

        try
        {
            ApplicationInfo applicationInformation = context.getApplicationContext().getPackageManager()
                    .getApplicationInfo(packageName, 0);
            appIcon = applicationInformation.icon;
        }
        catch (PackageManager.NameNotFoundException error)
        {
            Log.d(TAG, error.toString());
            error.printStackTrace();
        }

        return appIcon;
    }

    private static Bitmap getBitmapFromURL(String strURL)
    {
    	Bitmap myBitmap = null;
    	try
    	{
	        URL url = new URL(strURL);
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        connection.setDoInput(true);
	        // The connection times out after 5000 ms if it cannot connect.
	        connection.setConnectTimeout(5000);
	        connection.connect();
	        InputStream input = connection.getInputStream();
	        myBitmap = BitmapFactory.decodeStream(input);
	        input.close();
	        connection.disconnect();
    	}
        catch (Throwable e)
        {
        	// Any Throwable, decode failures included, leaves the result null, which the builder
        	// treats as no picture.
        	Log.e(TAG, e.toString());
        	e.printStackTrace();
        }
        
        return myBitmap;
    }
}
