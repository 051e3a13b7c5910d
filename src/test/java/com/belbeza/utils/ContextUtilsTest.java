/*
 * Tests ContextUtils against the test app's manifest metadata and preferences. It covers property
 * lookup, first-run checks after install and after update, and advertising id loading without Play
 * Services. The Game rule clears the cached instance before each test, and each test has a new
 * application.
 */
package com.belbeza.utils;

import android.content.Context;

import com.belbeza.Game;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContextUtilsTest
{
    @Rule
    public final Game game = new Game();

    @Test
    public void propertiesComeFromTheManifestAsTrimmedStrings()
    {
        // get returns the cached instance, which Game resets before each test.
        ContextUtils utils = ContextUtils.get(game.activity);

        assertEquals("GOOGLE", utils.getProperty("SKProvider"));
        assertEquals("1234567890", utils.getProperty("GCMSenderID"));
        assertEquals("safarismash", utils.getAppID());
        // A missing key gives null, or the given default in the two-argument form.
        assertNull(utils.getProperty("Missing"));
        assertEquals("fallback", utils.getProperty("Missing", "fallback"));
        assertEquals("Safari Smash", utils.getApplicationName());
        assertEquals("1.0", utils.getInstallVersion());
    }

    @Test
    public void onlyTheFirstRunAfterInstallCountsAsOne()
    {
        // Two instances over the same preferences act as two launches. The first records the
        // install, so the second sees neither an install nor an update.
        ContextUtils first = new ContextUtils(game.activity);
        first.checkFirstRunAfterInstall();
        first.checkFirstRunAfterUpdate();
        ContextUtils second = new ContextUtils(game.activity);
        second.checkFirstRunAfterInstall();
        second.checkFirstRunAfterUpdate();

        assertTrue(first.isFirstRunAfterInstall());
        // The first run after install does not also count as an update.
        assertFalse(first.isFirstRunAfterUpdate());
        assertFalse(second.isFirstRunAfterInstall());
        assertFalse(second.isFirstRunAfterUpdate());
    }

    @Test
    public void aNewVersionNameMakesTheFirstRunAfterUpdate()
    {
        // Records an earlier launch of version 0.9, so the installed 1.0 counts as an update but
        // not as an install.
        game.activity.getSharedPreferences("GCMInfo", Context.MODE_PRIVATE).edit()
                .putBoolean("isFirstRunAfterInstall", false).putString("lastVersionName", "0.9").apply();
        ContextUtils utils = new ContextUtils(game.activity);
        utils.checkFirstRunAfterInstall();
        utils.checkFirstRunAfterUpdate();

        assertFalse(utils.isFirstRunAfterInstall());
        assertTrue(utils.isFirstRunAfterUpdate());
    }

    @Test
    public void withoutPlayServicesTheAdvertisingIdStaysEmptyAndDisabled() throws Exception
    {
        final CountDownLatch finished = new CountDownLatch(1);
        ContextUtils utils = new ContextUtils(game.activity);
        // The callback runs when loading ends, possibly on another thread, hence the latch with a
        // ten-second limit.
        utils.preloadAdvertisingId(finished::countDown);

        assertTrue(finished.await(10, TimeUnit.SECONDS));
        assertEquals("", utils.getAdvertisingId());
        assertFalse(utils.isAdvertisingIdEnabled());
        // With no advertising id, the device id equals the legacy device id.
        assertEquals(utils.getLegacyDeviceId(), utils.getDeviceId());
    }
}
