/*
 * Plays a Unity game's side of the plug-in under Robolectric: it sets up a Unity player activity,
 * runs the notification calls, then the purchase calls, and prints what the game did. The game
 * field holds that activity. It is set, and made UnityPlayer.currentActivity, before both passes,
 * and both passes use it to find started activities, services, alarms and the package manager. The
 * purchase pass needs the billing service installed before Storekit initializes, and each step
 * idles loopers or sleeps so that the results of one call are in before the next call.
 */
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;
import com.belbeza.gs.plugin.core.unity.UnityPluginContext;
import com.belbeza.gs.plugin.storekit.Storekit;
import com.belbeza.gs.plugin.storekit.StorekitActivity;
import com.belbeza.notifications.GCMIntentService;
import com.belbeza.unity.UnityNotificationManager;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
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
        // AsyncTask work runs at once on the calling thread, so any task the plug-in starts has
        // finished when the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Code that reads the static UnityPlayer.currentActivity gets the activity this test
        // built.
        UnityPlayer.currentActivity = game;

        notifications();
        purchases();
    }

    private void purchases() throws Exception
    {
        // The billing service must resolve and bind before Storekit initializes, since initialize
        // binds the billing intent.
        PlayStoreBillingService playStore = installPlayStore();
        playStore.addProduct("gems", "inapp", "Gems", "A pile of gems", "$0.99");
        playStore.addProduct("vip", "subs", "VIP", "Double rewards", "$4.99");

        Storekit storekit = new Storekit(new UnityPluginContext("StorekitManager"));
        System.out.println("# initialize for Google");
        // Each "id:tag" pairs a product with a StorekitProductType value: gems with 0
        // (Consumable), vip with 2 (Subscription).
        storekit.initialize("gems:0,vip:2", "the game's licence key", true, "", "google");
        // Idling the main looper delivers the posted work, such as the service connection, and the
        // sleep gives work on other threads a second to finish.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1000);

        System.out.println("# purchase gems; the player closes the Play Store's purchase screen");
        storekit.purchase("gems", 1);
        // purchase starts a StorekitActivity from the game, and creating that activity from the
        // started intent launches the Play Store's purchase through an intent sender.
        StorekitActivity purchase = Robolectric.buildActivity(StorekitActivity.class, shadowOf(game).getNextStartedActivity()).create().get();
        ShadowActivity.IntentSenderRequest buy = shadowOf(purchase).getLastIntentSenderRequest();
        // The request code of that intent-sender request, with the result the billing service
        // gives, returns to the activity as the purchase screen's result.
        shadowOf(purchase).callOnActivityResult(buy.requestCode, playStore.getPurchaseResultCode(), playStore.getPurchaseResult());

        System.out.println("# consume gems, which the player does not own");
        storekit.consume("gems", "token");
        Thread.sleep(1000);

        System.out.println("# openStore");
        storekit.openStore(game.getPackageName());
        // The data of the started activity is the store address that openStore asked for.
        System.out.println("# the game opened " + shadowOf(game).getNextStartedActivity().getDataString());
    }

    /** A device with the Play Store: Android finds and binds its billing service. */
    private PlayStoreBillingService installPlayStore()
    {
        PlayStoreBillingService playStore = new PlayStoreBillingService(game);
        // The billing bind intent is matched by its action and the Play Store package.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo billing = new ResolveInfo();
        billing.serviceInfo = new ServiceInfo();
        billing.serviceInfo.packageName = "com.android.vending";
        billing.serviceInfo.name = "InAppBillingService";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(bind, billing);
        // Binding the intent connects the application to playStore as the service's binder.
        shadowOf(game.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "InAppBillingService"), playStore);
        return playStore;
    }

    private void notifications() throws Exception
    {
        UnityNotificationManager notifications = new UnityNotificationManager("NotificationManager");

        // 60000 ms puts the notification one minute ahead.
        int id = notifications.setNotification(60000, "Energy", "Your energy is full.", "{\"reason\":\"energy\"}", "", "");
        System.out.println("# setNotification in a minute: id " + id);
        System.out.println("# the alarm fires");
        // Sending the next scheduled alarm's pending intent does what the alarm firing would, and
        // idling the main looper delivers it.
        shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("# registerForRemoteNotifications");
        notifications.registerForRemoteNotifications();
        // Registration starts a service, and its intent runs through the GCM service as Android
        // would run it.
        startGcmService(shadowOf(game.getApplication()).getNextStartedService());
        System.out.println("# getDeviceToken: " + notifications.getDeviceToken());

        System.out.println("# a push arrives");
        startGcmService(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", "Safari Smash").putExtra("subtitle", "New levels are out!").putExtra("pushid", "42"));
    }

    /** Android starting the GCM service, which handles the intent on its own thread. */
    private static void startGcmService(Intent intent)
    {
        // The service is created and then given the intent, with flags 0 and start id 1.
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
        // All loopers are idled, not only the main one, so work that the service hands to its own
        // thread also runs.
        for (Looper looper : ShadowLooper.getAllLoopers())
        {
            shadowOf(looper).idle();
        }
    }
}
