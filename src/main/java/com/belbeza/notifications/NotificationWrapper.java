/*
 * Wraps a NotificationModel and converts it between the forms the notification code passes around:
 * a JSON string, separate fields, a key/value map or Android Intent extras going in, and a Bundle,
 * a map or a JSON string coming out. Every constructor fills the single final container. The
 * Intent constructor reuses the field constructor before copying the optional image, color and
 * openApp extras. toBundle writes the keys the Intent constructor reads back, plus a notification
 * flag that canBuildFromIntent checks, so an intent carrying those extras can be rebuilt.
 */
package com.belbeza.notifications;

import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belbeza.notifications.container.NotificationModel;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class NotificationWrapper {
    private static final String ALERT_ACTION = "alertAction";
    private static final String ALERT_BODY = "alertBody";
    private static final String ALERT_TITLE = "alertTitle";
    private static final String BUNDLE = "bundle";
    public static final String CHANNEL_ID = "channel";
    private static final String COLOR = "color";
    private static final String FIRE_DATE = "fireDate";
    private static final String ID = "id";
    private static final String IMAGE = "image";
    private static final String NOTIFICATION = "notification";
    private static final String USER_INFO = "userInfo";

    // HTML escaping disabled so strings are serialized as-is
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    public final NotificationModel container;

    // Constructor for deserialization from a NotificationModel JSON string.
    public NotificationWrapper (String notification) {
        container = gson.fromJson(notification, NotificationModel.class);
    }

    // Constructor for new Notification
    public NotificationWrapper (String alertTitle,
                                String alertBody,
                                String channel,
                                long fireDate,
                                String userInfo,
                                String bundle){

        // Push is false, and color, image and action keep their defaults; bundle is set afterwards
        // because this NotificationModel constructor takes no bundle.
        container = new NotificationModel(userInfo, false,
                channel, alertTitle, alertBody, fireDate);
        container.bundle = bundle;
    }

    // Build a notification from a key/value map
    public NotificationWrapper(Map<String, Object> dict) {
        // userInfo may be a string or any object Gson can serialize, and color is always 0 here;
        // FIRE_DATE must hold a Date, since a missing entry makes getTime throw a
        // NullPointerException.
        container = new NotificationModel(
                parseUserInfo(dict.get(USER_INFO)),
                false,
                (String) dict.get(CHANNEL_ID),
                (String) dict.get(ALERT_TITLE),
                (String) dict.get(ALERT_BODY),
                ((Date) dict.get(FIRE_DATE)).getTime(),
                (String) dict.get(ALERT_ACTION),
                (String) dict.get(IMAGE),
                (String) dict.get(BUNDLE),
                0
        );
    }

    // Restore a Notification object from a notification intent
    public NotificationWrapper(Intent intent) {
        // A missing fire-date extra falls back to the current time in milliseconds, so the derived
        // id then reflects when the intent was read.
        this(intent.getStringExtra(ALERT_TITLE),
                intent.getStringExtra(ALERT_BODY),
                intent.getStringExtra(CHANNEL_ID),
                intent.getLongExtra(FIRE_DATE, (new Date()).getTime()),
                intent.getStringExtra(USER_INFO),
                intent.getStringExtra(BUNDLE));

        // An empty image string leaves largeImage at the null the field constructor gave it.
        final String bigImage = intent.getStringExtra(IMAGE);
        if(bigImage != null && bigImage.length() > 0) container.largeImage = bigImage;
        container.color = intent.getIntExtra(COLOR, 0);
        // openApp depends only on the extra being present, not on its value.
        container.openApp = intent.hasExtra("openApp");
    }

    public static boolean canBuildFromIntent(Intent intent) {
        // True only when the notification flag is present and true, as toBundle writes it; an
        // intent without the extra reads false.
        return intent.getBooleanExtra(NOTIFICATION, false);
    }

    private String parseUserInfo(Object o){
        // Null and strings pass through unchanged, and any other object becomes its JSON text; for
        // example, a map {a=1} becomes the string {"a":1}.
        if(o == null || o instanceof String) return (String) o;
        return gson.toJson(o);
    }

    public Bundle toBundle() {
        final Bundle b = new Bundle();

        b.putString(ALERT_TITLE, container.alertTitle);
        b.putString(ALERT_BODY, container.alertBody);
        b.putString(USER_INFO, container.userInfo);
        b.putString(CHANNEL_ID, container.channelId);
        // The id is derived from fireDate, so the Intent constructor does not read it back;
        // alertAction and openApp are not written at all.
        b.putInt(ID, container.getId());
        b.putString(BUNDLE, container.bundle);
        b.putBoolean(NOTIFICATION, true);

        b.putLong(FIRE_DATE, container.fireDate);

        // Optional fields:
        if(container.largeImage != null && container.largeImage.length() > 0) {
            b.putString(IMAGE, container.largeImage);
        }
        // Color 0 means no color and is not written; a missing color reads back as 0.
        if(container.color != 0) {
            b.putInt(COLOR, container.color);
        }
        return b;
    }


    /**
     * fireDate is always present, and other fields appear only when non-null; the id is left out
     * when it is 0, which happens for fireDate values below 1000 ms. Channel, image, bundle and
     * color are not included.
     */
    public Map<String, Object> getMap(){
        final Map<String, Object> map = new HashMap<>();
        map.put(FIRE_DATE, container.fireDate);
        if(container.userInfo != null)   map.put(USER_INFO, container.userInfo);
        if(container.alertBody != null)  map.put(ALERT_BODY, container.alertBody);
        if(container.alertAction != null) map.put(ALERT_ACTION, container.alertAction);
        if(container.alertTitle != null) map.put(ALERT_TITLE, container.alertTitle);
        if(container.getId() != 0)       map.put(ID, container.getId());
        return map;
    }

    public String stringify() {
        // Uses the wrapper's Gson, so HTML characters in the text are written unescaped.
        return gson.toJson(getMap());
    }
}
