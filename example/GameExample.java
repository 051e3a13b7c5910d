import android.app.Activity;

import com.belbeza.gs.plugin.core.context.PluginLog;
import com.belbeza.gs.plugin.core.unity.UnityPluginContext;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the Unity game's part under Robolectric and calls the plug-in as a game does.
 * Each line "object method message" that it prints is what the game received.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample
{
    @Test
    public void play() throws Exception
    {
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        UnityPlayer.currentActivity = game;

        UnityPluginContext context = new UnityPluginContext("GameManager");
        context.log(new PluginLog(PluginLog.LogSeverity.INFO, "Game started."));
    }
}
