/*
 * Specializes the alarm receiver so the notification is built with a small icon, title, text,
 * auto-cancel and tap intent, and is then posted with default sound and a green blinking light.
 * AlarmReceiver's scheduleNotification calls both overrides in that order, first the builder and
 * then the display step with the built notification.
 */
package com.belbeza.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;

import com.belbeza.utils.ContextUtils;

public class AmazonAlarmReceiver extends AlarmReceiver
{

    @Override
    protected void setNotificationMessage(Context context, Intent intent, android.app.Notification lNot, int id)
    {
        // Flags are OR-ed in so defaults and flags already set by the builder are kept.
        lNot.defaults |= android.app.Notification.DEFAULT_SOUND;
        lNot.ledARGB = Color.GREEN;
        lNot.ledOnMS = 200;
        lNot.ledOffMS = 200;
        lNot.flags |= android.app.Notification.FLAG_SHOW_LIGHTS;

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, lNot);
    }

    @Override
    protected NotificationCompat.Builder createNotificationBuilder(Context ctx, Notification wrapper, PendingIntent lPendIntent)
    {
        // Unlike Notifier, no fallback to the application icon is applied when this lookup returns
        // 0.
        int icon = ContextUtils.get(ctx).getDrawable("GCMNotificationIcon", Notifier.SMALL_ICON);
        return new NotificationCompat.Builder(ctx)
                .setSmallIcon(icon)
                .setContentTitle(wrapper.getAlertTitle())
                .setContentText(wrapper.getAlertBody())
                .setAutoCancel(true)
                .setContentIntent(lPendIntent);
    }
}
