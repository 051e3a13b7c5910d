/*
 * Bridges a Unity game to the notification service. Unity-side calls to schedule, cancel, clear
 * and register notifications are forwarded to a NotificationService, using
 * UnityPlayer.currentActivity as the context. Events flow back to one named game object through
 * UnitySendMessage on its NativeEvent method. As the INotificationCompatibility callback, it
 * decides whether an arriving notification is delivered in-game, and it announces remote
 * registration with the string REGISTERED.
 */
package com.belbeza.unity;

import android.content.Intent;

import com.belbeza.notifications.AlarmReceiver;
import com.belbeza.notifications.AmazonAlarmReceiver;
import com.belbeza.notifications.INotificationCompatibility;
import com.belbeza.notifications.Notification;
import com.belbeza.notifications.NotificationService;
import com.belbeza.utils.ContextUtils;
import com.belbeza.utils.JSON;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class UnityNotificationManager implements INotificationCompatibility {
	private String unityGameobject;
	private NotificationService _notificationService;
	private static final String UNITY_METHOD = "NativeEvent";
	private static final String TAG = "Belbeza Notifications";


	public UnityNotificationManager(String gameObjectName) {
		// UnityPlayer.currentActivity must already be set when this is constructed.
		// With the AMAZON provider, which registers with ADM, alarms go to the Amazon receiver.
		Class<?> receiver = "AMAZON".equalsIgnoreCase(ContextUtils.get(UnityPlayer.currentActivity.getApplicationContext()).getProperty("SKProvider")) ? AmazonAlarmReceiver.class : AlarmReceiver.class;
		_notificationService = new NotificationService(receiver, UnityPlayer.currentActivity.getApplicationContext() , this);
	    unityGameobject = gameObjectName;
	}

	/**
	 * delay is added to the current wall-clock time in milliseconds, so 60000 fires about a minute
	 * from now. A null or empty largeImage leaves the image unset.
	 */
	public int setNotification(long delay, String title, String message, String userInfo, String bundle, String largeImage) {
		Notification wrapper = new Notification(title, message, System.currentTimeMillis()+delay, userInfo, bundle);
		if (largeImage != null && largeImage.length() > 0) {
			wrapper.setLargeImage(largeImage);
		}
		_notificationService.setLocalNotification(UnityPlayer.currentActivity, System.currentTimeMillis()+delay, wrapper);
		return wrapper.getId();
	}

	/**
	 * rep is passed unchanged to setRepeatingLocalNotification, along with the same first-fire
	 * time calculation as setNotification.
	 */
	public int setRepeatingNotification(long delay, String title, String message, long rep, String userInfo, String bundle, String largeImage) {
		Notification wrapper = new Notification(title, message, System.currentTimeMillis()+delay, userInfo, bundle);
		if (largeImage != null && largeImage.length() > 0) {
			wrapper.setLargeImage(largeImage);
		}
		_notificationService.setRepeatingLocalNotification(wrapper, UnityPlayer.currentActivity, System.currentTimeMillis()+delay, rep);
		return wrapper.getId();
	}	
	
	public void cancelPendingNotification(int id){
		_notificationService.cancelLocalNotification(UnityPlayer.currentActivity, id);
	}
	
	public void cancelAllNotifications() {
		_notificationService.CancelAllLocalNotifications(UnityPlayer.currentActivity);
	}
	
	public void clearShowingNotifications() {
		_notificationService.clearShowingNotifications(UnityPlayer.currentActivity);
	}
	 
	public void registerForRemoteNotifications() {
	    _notificationService.registerForRemoteNotifications(UnityPlayer.currentActivity);
	}
	 
	public void unregisterForRemoteNotifications() {
	     _notificationService.unregisterForRemoteNotifications(UnityPlayer.currentActivity);
	}
	 
	public String getDeviceToken() {
	     return _notificationService.getRegistrationToken(UnityPlayer.currentActivity);
	}
	 
	/**
	 * message arrives as the single string argument of the game object's NativeEvent method.
	 */
	public void sendEvent(final String message) {		
	    UnityPlayer.UnitySendMessage(unityGameobject, UNITY_METHOD, message);
	}

	@Override
	public boolean gameWillProcessNotification(Intent intent, boolean isInBackground, boolean isPush) {
		boolean processed = false;
		if (UnityPlayer.currentActivity != null && !isInBackground) {
			String userInfo = intent.getStringExtra("userInfo");
			if (userInfo != null) {
				HashMap<String, String> dictMessage = new HashMap<String, String>();
				dictMessage.put("userInfo", userInfo);
				dictMessage.put("type", isPush ? "PUSH" : "LOCAL");
				sendEvent(JSON.stringify(dictMessage));
			}
			processed = true;
		}
		return processed;
	}

	@Override
	public void registeredCallback() {
		UnityPlayer.UnitySendMessage(unityGameobject, UNITY_METHOD, "REGISTERED");
	}
}
