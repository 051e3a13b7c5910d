/*
 * Checks that a UnityPluginContext named "Store" turns events, callbacks and logs into lines for
 * the game, each made of the context name, a method name and a JSON body. It also checks that an
 * event without a name is refused, and so is a log without a severity or a message. The Game rule
 * captures the printed lines in the order they are sent.
 */
package com.belbeza.gs.plugin.core.unity;

import com.belbeza.Game;
import com.belbeza.gs.plugin.core.context.PluginCallback;
import com.belbeza.gs.plugin.core.context.PluginEvent;
import com.belbeza.gs.plugin.core.context.PluginLog;
import com.belbeza.gs.plugin.core.json.JSONSerializable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginContextTest
{
    @Rule
    public final Game game = new Game();

    /**
     * The name passed here is the first word of every line the game receives, as each expected
     * string shows.
     */
    private final UnityPluginContext context = new UnityPluginContext("Store");

    /**
     * A minimal serializable payload. Its one field appears as {"Id":"gem"} under Data in each of
     * the three messages.
     */
    static class Gem extends JSONSerializable
    {
        String Id = "gem";
    }

    @Test
    public void eventsCallbacksAndLogsReachTheGameWithTheirKeys()
    {
        context.event(new PluginEvent("OnReady", new Gem(), "ready"));
        context.callback(new PluginCallback(7, new Gem()));
        context.log(new PluginLog(PluginLog.LogSeverity.ERROR, "failed", new Gem(), new IllegalStateException("boom")));

        // The output is read right away, without Game.await, so the test relies on all three calls
        // printing before they return, in the order event, callback, log.
        String[] lines = game.text().split("\n");
        assertEquals("Store OnEventReceived {\"Data\":{\"Id\":\"gem\"},\"Message\":\"ready\",\"Event\":\"OnReady\"}", lines[0]);
        assertEquals("Store OnCallbackReceived {\"Data\":{\"Id\":\"gem\"},\"CallbackId\":7}", lines[1]);
        // Only the start is compared, because the stack trace that follows depends on where the
        // exception was built. ERROR is expected to appear as the string "6".
        assertTrue(lines[2], lines[2].startsWith("Store OnLogReceived {\"Data\":{\"Id\":\"gem\"},\"Message\":\"failed\",\"Severity\":\"6\",\"Exception\":\"boom\",\"StackTrace\":\"java.lang.IllegalStateException: boom"));
    }

    @Test
    public void anEventWithoutNameOrALogWithoutSeverityOrMessageIsRefused()
    {
        // Each constructor must throw IllegalArgumentException; reaching fail means it accepted
        // the missing part.
        try
        {
            new PluginEvent(null);
            fail("event without a name");
        }
        catch (IllegalArgumentException expected)
        {
        }
        try
        {
            new PluginLog(null, "message");
            fail("log without severity");
        }
        catch (IllegalArgumentException expected)
        {
        }
        try
        {
            new PluginLog(PluginLog.LogSeverity.INFO, null);
            fail("log without message");
        }
        catch (IllegalArgumentException expected)
        {
        }
    }
}
