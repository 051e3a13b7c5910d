/*
 * Tests UnityNotificationManager's local and push notifications under Robolectric. A local
 * notification becomes an AlarmManager alarm plus an entry in the scheduledLocalNotifications
 * preferences. When the alarm fires, the game gets a NativeEvent line if the app is in the
 * foreground; otherwise a system notification is shown. Pushes reach GCMIntentService, which the
 * tests build and start by hand with an intent. AsyncTask work runs inline and loopers are idled
 * by hand, so checks follow the fireNextAlarm or deliver helpers.
 */
package com.belbeza.unity;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.amazon.device.messaging.ADM;
import com.belbeza.Game;
import com.belbeza.notifications.AlarmReceiver;
import com.belbeza.notifications.AmazonAlarmReceiver;
import com.belbeza.notifications.GCMIntentService;
import com.belbeza.notifications.NotificationService;
import com.belbeza.notifications.OpenPushActivity;
import com.belbeza.utils.ContextUtils;
import com.belbeza.utils.JSON;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnityNotificationManagerTest
{
    /**
     * Opaque user data that must come back unchanged in saved entries, game events and the intent
     * that opens the game.
     */
    private static final String USER_INFO = "{\"level\":3}";

    @Rule
    public final Game game = new Game();

    private UnityNotificationManager manager;
    private ShadowAlarmManager alarms;
    private NotificationManager shown;

    @Before
    public void setUp()
    {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        alarms = shadowOf((AlarmManager) game.activity.getSystemService(Context.ALARM_SERVICE));
        shown = (NotificationManager) game.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Built in setUp, after the Game rule has already set the current activity.
        // "Notifications" is the first word of the lines the game receives.
        manager = new UnityNotificationManager("Notifications");
    }

    /**
     * Lists the app's process as cached, so it is not in the foreground. Fired notifications are
     * then shown in the status bar instead of going to the game.
     */
    private void inBackground()
    {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        process.pkgList = new String[] { game.activity.getPackageName() };
        shadowOf((ActivityManager) game.activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    /** Android firing the alarm: its receiver gets the scheduled intent. */
    private void fireNextAlarm() throws Exception
    {
        // Sending the PendingIntent delivers the broadcast to its receiver, and idling the main
        // looper runs the work it posted.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Android starting the GCM service with an intent, which it handles on its own thread. */
    private void deliver(Intent intent)
    {
        // Every looper is idled, not just the main one, so work posted to the service's own thread
        // also runs.
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers())
        {
            shadowOf(looper).idle();
        }
    }

    private Intent push(String subtitle, String url)
    {
        // A receive intent with a fixed title and push id, plus an optional subtitle and url.
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", "Sale").putExtra("subtitle", subtitle).putExtra("url", url).putExtra("pushid", "p1");
    }

    private Map<String, ?> saved()
    {
        // The raw preferences file behind the saved notifications, keyed by id as a string.
        return game.activity.getSharedPreferences("scheduledLocalNotifications", Context.MODE_PRIVATE).getAll();
    }

    @Test
    public void setNotificationSchedulesAnAlarmAndSavesTheNotification()
    {
        long before = System.currentTimeMillis();
        int id = manager.setNotification(60000, "Energy", "Full again", USER_INFO, "", "");

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm must fall within one second after now plus the 60000 ms delay.
        assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime < before + 61000);
        // The id is the trigger time in whole seconds; e.g. a trigger at 5,000,123 ms gives id
        // 5000.
        assertEquals(alarm.triggerAtTime / 1000, id);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals("Energy", intent.getStringExtra("title"));

        // NotificationService is built here only to read the saved list back.
        List<?> scheduled = new NotificationService(AlarmReceiver.class, game.activity, null).getScheduledLocalNotifications(game.activity);
        Map<?, ?> notification = (Map<?, ?>) scheduled.get(0);
        assertEquals(1, scheduled.size());
        assertEquals(id, notification.get("id"));
        assertEquals(USER_INFO, notification.get("userInfo"));
        assertEquals("Full again", notification.get("alertBody"));
    }

    @Test
    public void aRepeatingNotificationStartsAfterItsDelayAndStaysSaved()
    {
        long before = System.currentTimeMillis();
        int id = manager.setRepeatingNotification(60000, "Daily", "Bonus", AlarmManager.INTERVAL_DAY, USER_INFO, "", "");

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertTrue(id >= (before + 60000) / 1000 && id <= (before + 61000) / 1000);
        // Clearing old notifications must keep this entry, which repeats and has not fired yet.
        new NotificationService(AlarmReceiver.class, game.activity, null).clearOldLocalNotifications(game.activity);
        assertTrue(saved().containsKey(String.valueOf(id)));
    }

    @Test
    public void cancellingRemovesTheAlarmsAndCancelAllEmptiesTheSavedList()
    {
        int first = manager.setNotification(60000, "One", "1", USER_INFO, "", "");
        manager.setNotification(120000, "Two", "2", USER_INFO, "", "");

        manager.cancelPendingNotification(first);
        // Cancelling one notification removes its alarm but leaves its saved entry. Only
        // cancelAllNotifications empties the store.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(2, saved().size());

        manager.cancelAllNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(saved().isEmpty());
    }

    @Test
    public void aFiringAlarmGoesToTheGameInTheForeground() throws Exception
    {
        manager.setNotification(1000, "Energy", "Full again", USER_INFO, "", "");
        fireNextAlarm();

        // The text after the prefix is the event's JSON.
        Map<?, ?> event = (Map<?, ?>) JSON.parse(game.await("Notifications NativeEvent ").substring("Notifications NativeEvent ".length()));
        assertEquals(USER_INFO, event.get("userInfo"));
        assertEquals("LOCAL", event.get("type"));
        // In the foreground nothing is posted to the notification manager.
        assertEquals(0, shadowOf(shown).size());
    }

    @Test
    public void aFiringAlarmIsShownInTheBackgroundUntilCleared() throws Exception
    {
        inBackground();
        int id = manager.setNotification(1000, "Energy", "Full again", USER_INFO, "", "");
        fireNextAlarm();

        // The shown notification uses the id that setNotification returned.
        Notification notification = shadowOf(shown).getNotification(id);
        assertEquals("Energy", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Full again", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), open.getComponent().getClassName());
        // The game reads the user info back from the intent that opens it.
        assertEquals(USER_INFO, new NotificationService(AlarmReceiver.class, game.activity, null)
                .GetUserInfo(Robolectric.buildActivity(UnityPlayerActivity.class, open).get()));
        // In the background the game gets no event.
        assertFalse(game.text().contains("NativeEvent"));

        manager.clearShowingNotifications();
        assertEquals(0, shadowOf(shown).size());
    }

    @Test
    public void aNotificationWithoutTitleShowsTheAppLabelAndOneForAMissingPackageOpensTheGame() throws Exception
    {
        inBackground();
        // Null title, and a package that is not installed as the target to open.
        int id = manager.setNotification(1000, null, "Full again", USER_INFO, "com.example.notinstalled", "");
        fireNextAlarm();

        Notification notification = shadowOf(shown).getNotification(id);
        // The title falls back to the application label.
        assertEquals("Safari Smash", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void withAmazonTheAlarmsGoToTheAmazonReceiverAndRegistrationToAdm() throws Exception
    {
        // The provider is changed before a new manager is built, because the manager from setUp
        // was built with the manifest's value.
        ContextUtils.get(game.activity).getProperties().putString("SKProvider", "AMAZON");
        inBackground();
        manager = new UnityNotificationManager("Notifications");
        int id = manager.setNotification(1000, "Energy", "Full again", USER_INFO, "", "");
        assertEquals(AmazonAlarmReceiver.class.getName(),
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        fireNextAlarm();
        // The Amazon receiver's notification carries an LED on-time of 200 ms.
        assertEquals(200, shadowOf(shown).getNotification(id).ledOnMS);

        manager.registerForRemoteNotifications();
        // Registration goes through ADM, which now holds a registration id.
        assertNotNull(new ADM(game.activity).getRegistrationId());
    }

    @Test
    public void registeringForPushStoresTheIdAndTellsTheGameUntilUnregistered() throws Exception
    {
        manager.registerForRemoteNotifications();
        // The recorded service start from registration is passed to GCMIntentService, which then
        // reports REGISTERED.
        deliver(shadowOf(game.activity.getApplication()).getNextStartedService());

        game.await("Notifications NativeEvent REGISTERED");
        String token = manager.getDeviceToken();
        assertFalse(token.isEmpty());
        assertEquals(token, ContextUtils.get(game.activity).getDeviceToken());

        manager.unregisterForRemoteNotifications();
        // After unregistering, the manager reports an empty token while ContextUtils holds none.
        assertEquals("", manager.getDeviceToken());
        assertNull(ContextUtils.get(game.activity).getDeviceToken());
    }

    @Test
    public void aPushGoesToTheGameInTheForegroundAndOneWithoutSubtitleIsIgnored() throws Exception
    {
        // A push without a subtitle is dropped without any event.
        deliver(push(null, null));
        assertFalse(game.text().contains("NativeEvent"));

        deliver(push("50% off", null));
        Map<?, ?> event = (Map<?, ?>) JSON.parse(game.await("Notifications NativeEvent ").substring("Notifications NativeEvent ".length()));
        assertEquals("PUSH", event.get("type"));
        // userInfo is itself a JSON string, so it is parsed a second time.
        assertEquals("50% off", ((Map<?, ?>) JSON.parse((String) event.get("userInfo"))).get("subtitle"));
        assertEquals(0, shadowOf(shown).size());
    }

    @Test
    public void aPushIsShownInTheBackgroundAndOneWithAUrlOpensIt() throws Exception
    {
        inBackground();
        deliver(push("50% off", null));
        deliver(push("New level", "https://game.example/level"));

        // Both pushes are shown. Only the one with a url opens OpenPushActivity; the other opens
        // the game.
        assertEquals(2, shadowOf(shown).size());
        for (Notification notification : shadowOf(shown).getAllNotifications())
        {
            Intent open = shadowOf(notification.contentIntent).getSavedIntent();
            boolean withUrl = "New level".equals(notification.extras.getString(Notification.EXTRA_TEXT));
            assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals((withUrl ? OpenPushActivity.class : UnityPlayerActivity.class).getName(), open.getComponent().getClassName());
        }
    }

    @Test
    public void openPushActivityOpensTheUrlAndFinishes()
    {
        Intent intent = new Intent(game.activity, OpenPushActivity.class).putExtra("pushId", "p1").putExtra("url", "https://game.example/level");
        OpenPushActivity activity = Robolectric.buildActivity(OpenPushActivity.class, intent).create().get();

        // By the end of create, the activity has started a VIEW intent for the url and is
        // finishing.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://game.example/level", opened.getDataString());
        assertTrue(activity.isFinishing());
    }
}
