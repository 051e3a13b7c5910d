/*
 * Turns push registrations and incoming push payloads into stored state and visible notifications.
 * register saves the registration ID under "id" in the "GCMInfo" preferences, where
 * ContextUtils.getDeviceToken reads it back, and then notifies NotificationService. processMessage
 * reads title, subtitle, url, pushid and imgurl from the intent extras and builds an intent that
 * opens either the app or OpenPushActivity. It then either hands that intent to the game, when
 * NotificationService says the game will process it, or posts a system notification. Both paths
 * report a SEND_PUSH tracking event.
 */
package com.belbeza.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.belbeza.utils.ContextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessagesHandler {
	private static final String TAG = "Belbeza pushHandler";

	public static void register(Context ctx, String regID) {
		Log.d(TAG, "onRegistered " + regID);

		SharedPreferences pref = ctx.getSharedPreferences("GCMInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("id", regID);
		edit.apply();

		NotificationService.registeredCallback();
	}

	public static void processMessage(Context ctx, Intent intent) {
		Log.d(TAG, String.format("onMessage %s [%s]", intent, intent.getExtras()));

		Bundle extras = intent.getExtras();
		ContextUtils utils = ContextUtils.get(ctx);
		String notificationTitle = extras.getString("title");
		// A missing title falls back to the app label, but an empty title that is present is kept
		// as it is.
		if (notificationTitle == null) {
			notificationTitle = utils.getApplicationName();
		}
		String notificationText = extras.getString("subtitle");
		// A push without subtitle text shows nothing and sends no tracking event.
		if (notificationText == null || notificationText.length() == 0) {
			Log.w(TAG, "Ignoring empty notification");
			return;
		}
		String url = extras.getString("url");
		String notificationId = extras.getString("pushid");
		Intent notificationIntent;
		// With no url the intent is a plain app launch; with a url, OpenPushActivity receives the
		// url in the "url" extra.
		if (url == null) {
			notificationIntent = utils.getLaunchIntent();
		} else {
			notificationIntent = new Intent(ctx, OpenPushActivity.class);
		}

		notificationIntent.putExtra("pushId", notificationId);
		notificationIntent.putExtra("url", url);
		notificationIntent.putExtra("extendedTitle", notificationTitle);
		notificationIntent.putExtra("extendedText", notificationText);

		JSONObject json = new JSONObject();
		try {
			// Every extra is copied into the JSON that the game receives as the "userInfo" string.
			// If put throws, the loop stops and the keys copied so far are kept.
			for (String key : extras.keySet()) {
				Object val = extras.get(key);
				json.put(key, val);
			}
		} catch (JSONException e) {
			Log.w(TAG, "Filed json creation from push notification data");
		}
		String extraData = json.toString();
		notificationIntent.putExtra("userInfo", extraData);

		if (NotificationService.gameWillProcessNotification(notificationIntent, ctx, true)) {
			ServerNotification.get().sendPushTracking(ctx, notificationId, ServerNotification.TRACK_EVENT_CD_SEND);
		} else {
			notificationIntent.putExtra("openApp", true);
			// The hash of the JSON payload is both the PendingIntent request code and the
			// notification ID, so two pushes with identical extras share both values.
			PendingIntent pendingIntent = PendingIntent.getActivity(ctx, extraData.hashCode(), notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
			String imgUrl = extras.getString("imgurl");
			NotificationCompat.Builder builder = Notifier.createNotificationBuilder(ctx, notificationTitle, notificationText, pendingIntent, imgUrl, 0);
			builder.setWhen(System.currentTimeMillis());
			android.app.Notification notification = builder.build();
			ServerNotification.get().sendPushTracking(ctx, notificationId, ServerNotification.TRACK_EVENT_CD_SEND);
			Notifier.setNotificationMessage(ctx, notificationIntent, notification, extraData.hashCode());
		}
	}
}
