/*
 * Runs each given task on its own newly started thread.
 */
package com.belbeza.gs.plugin.storekit;

public class AsyncTask
{
    public void execute(Runnable task)
    {
        new Thread(task).start();
    }
}
