package com.belbeza;

import android.app.Activity;

import com.belbeza.utils.ContextUtils;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * The game's part in a test: its activity, set as UnityPlayer.currentActivity, and what it
 * receives, the lines that the UnityPlayer stand-in prints.
 */
public class Game extends ExternalResource
{
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private PrintStream console;
    public Activity activity;

    @Override
    protected void before() throws Exception
    {
        // ContextUtils keeps the first context of the process; each test has a new application.
        Field instance = ContextUtils.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        console = System.out;
        System.setOut(new PrintStream(received, true));
    }

    @Override
    protected void after()
    {
        System.setOut(console);
    }

    public String text()
    {
        return received.toString();
    }

    /**
     * Forgets the messages received so far.
     */
    public void clear()
    {
        received.reset();
    }

    /**
     * Waits up to ten seconds for a message holding all the parts, as the plug-in answers some
     * calls from its own threads, and returns it.
     */
    public String await(String... parts) throws InterruptedException
    {
        for (int i = 0; i < 200; i++)
        {
            for (String line : text().split("\n"))
            {
                boolean all = true;
                for (String part : parts)
                {
                    all &= line.contains(part);
                }
                if (all)
                {
                    return line;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("The game got no message with " + Arrays.toString(parts) + ":\n" + text());
    }
}
