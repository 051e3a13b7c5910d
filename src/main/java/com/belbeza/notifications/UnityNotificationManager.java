/*
 * Exposes the notification features to a Unity plugin layer. Each public method turns plain
 * arguments or JSON strings into NotificationWrapper or channel objects and delegates to a
 * NotificationService, which the constructor creates with this object as its compatibility
 * handler. Scheduling methods return the id derived from the computed fire time, and read methods
 * return JSON strings. gameWillProcessNotification decides whether the game handles a notification
 * and forwards it to the plugin context under the callback id given at construction.
 */
package com.belbeza.notifications;

import android.content.Intent;

import com.google.gson.Gson;
import com.belbeza.gs.plugin.core.context.IPluginContext;
import com.belbeza.gs.plugin.core.context.PluginCallback;
import com.belbeza.notifications.container.NotificationChannelContainer;
import com.belbeza.notifications.container.NotificationContainer;
import com.belbeza.notifications.container.NotificationModel;

import java.util.HashMap;
import java.util.Map;

public class UnityNotificationManager implements INotificationCompatibility {
    private final NotificationService _notificationService;
    private final IPluginContext _context;
    private final Gson gson = new Gson();

    /**
     * Every event sent through sendEvent is tagged with this id.
     */
    private final Long _callbackId;

    public UnityNotificationManager(IPluginContext ctx, long callbackId) {
        _context = ctx;
        _callbackId = callbackId;
        // The fields above are assigned before this line, so the service receives a handler that
        // already has its context and callback id.
        _notificationService = new NotificationService(ctx, this);
    }

    public int setNotification(long milliSecToFire, String title, String body, String channel, String userInfo, String bundle, String largeImage) {
        // Fire time is now plus the delay; for example, a 60000 ms delay fires a minute from now,
        // and the returned id is that fire time in whole seconds.
        final NotificationWrapper notif = new NotificationWrapper(title, body, channel,
                System.currentTimeMillis() + milliSecToFire, userInfo, bundle);

        // An empty image string keeps the field's null.
        if(largeImage != null && !largeImage.isEmpty()) {
            notif.container.largeImage = largeImage;
        }
        _notificationService.setLocalNotification(notif);
        return notif.container.getId();
    }

    public int setRepeatingNotification(long milliSecToFire, String title, String body, String channel, long repeatInterval, String userInfo, String bundle, String largeImage) {
        NotificationWrapper notif = new NotificationWrapper(title, body, channel,
                System.currentTimeMillis() + milliSecToFire, userInfo, bundle);
        if(largeImage != null && largeImage.length() > 0) {
            notif.container.largeImage = largeImage;
        }
        // Same id rule as setNotification: the returned id is the first fire time in whole
        // seconds.
        _notificationService.setRepeatingLocalNotification(notif, repeatInterval);
        return notif.container.getId();
    }

    public void cancelPendingNotification(int notificationId) {
        _notificationService.cancelLocalNotification(notificationId);
    }

    public void cancelAllNotifications() {
        _notificationService.cancelAllLocalNotifications();
    }

    public void clearShowingNotifications() {
        _notificationService.clearShowingNotifications();
    }

    public void registerForRemoteNotifications() {
        _notificationService.registerForRemoteNotifications();
    }

    public void unregisterForRemoteNotifications() {
        _notificationService.unregisterForRemoteNotifications();
    }

    public String getDeviceToken() {
        return _notificationService.getRegistrationToken();
    }

    public String getNotification() {
        final NotificationWrapper notification = _notificationService.getNotification();
        // Returns null when the service holds no notification, so callers get a null string rather
        // than JSON.
        return notification == null ? null : notification.container.toJson();
    }

    public void setChannelGroup(String group) {
        // The JSON must parse to a NotificationChannelContainer, and its channelId is used as
        // given.
        _notificationService.createNotificationChannel(gson.fromJson(group, NotificationChannelContainer.class));
    }

    public void setDefaultChannelGroup(String group) {
        // Whatever channel id the JSON carries is replaced with the default channel, which is the
        // one models with a missing or empty channel fall back to.
        final NotificationChannelContainer container = gson.fromJson(group, NotificationChannelContainer.class);
        container.channelId = NotificationModel.DEFAULT_NOTIFICATION_CHANNEL;
        _notificationService.createNotificationChannel(container);
    }

    public void deleteChannelGroup(String groupId) {
        _notificationService.deleteChannel(groupId);
    }

    public String getNotificationChannels() {
        final Map<String, NotificationChannelContainer[]> map = new HashMap<>();
        final NotificationChannelContainer[] channels = _notificationService.getNotificationChannels();
        // Puts the service's channel array under the key channels, giving an object shaped like
        // {"channels":[...]}.
        map.put("channels", channels);
        return gson.toJson(map);
    }

    public void sendEvent(NotificationContainer notification) {
        // The notification container itself is the payload, and the third PluginCallback argument
        // is null.
        _context.callback(new PluginCallback(_callbackId, notification, null));
    }

    private Map<String, Object> mapNotif(String userInfo, boolean push) {
        HashMap<String, Object> n = new HashMap<>();
        n.put("userInfo", userInfo);
        n.put("push", push);
        return n;
    }

    @Override
    public boolean gameWillProcessNotification(Intent intent, boolean isInBackground, NotificationContainer notif) {
        // The game only handles the notification while its activity is in the foreground
        if (_context == null || _context.getActivity() == null || isInBackground) return false;

        // Forward notifications that carry user info to the game.
        if (notif.userInfo != null) {
            sendEvent(notif);
        }

        // True whenever the activity is in the foreground, even when nothing was forwarded because
        // userInfo is null.
        return true;
    }
}
