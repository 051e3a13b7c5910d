import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.belbeza.notifications.AlarmReceiver;
import com.belbeza.notifications.GCMIntentService;
import com.belbeza.unity.UnityNotificationManager;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the Unity game's part under Robolectric and calls the plug-in as a game does.
 * Each line "object method message" is what the game received; lines from "#" tell what the
 * game did and what its calls returned.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample
{
    private Activity game;

    @Test
    public void play() throws Exception
    {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        UnityPlayer.currentActivity = game;

        notifications();
    }

    private void notifications()
    {
        UnityNotificationManager notifications = new UnityNotificationManager("NotificationManager");

        int id = notifications.setNotification(60000, "Energy", "Your energy is full.", "{\"reason\":\"energy\"}", "", "");
        System.out.println("# setNotification in a minute: id " + id);
        System.out.println("# the alarm fires");
        Intent alarm = shadowOf(shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation).getSavedIntent();
        new AlarmReceiver().onReceive(game.getApplicationContext(), alarm);

        System.out.println("# registerForRemoteNotifications");
        notifications.registerForRemoteNotifications();
        startGcmService(shadowOf(game.getApplication()).getNextStartedService());
        System.out.println("# getDeviceToken: " + notifications.getDeviceToken());

        System.out.println("# a push arrives");
        startGcmService(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", "Safari Smash").putExtra("subtitle", "New levels are out!").putExtra("pushid", "42"));
    }

    /** Android starting the GCM service, which handles the intent on its own thread. */
    private static void startGcmService(Intent intent)
    {
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers())
        {
            shadowOf(looper).idle();
        }
    }
}
