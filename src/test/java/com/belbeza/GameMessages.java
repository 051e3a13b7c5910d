package com.belbeza;

import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

/**
 * What the game receives: the lines that the UnityPlayer stand-in prints while a test runs.
 */
public class GameMessages extends ExternalResource
{
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private PrintStream console;

    @Override
    protected void before()
    {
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
