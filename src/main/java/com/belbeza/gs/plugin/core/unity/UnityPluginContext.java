/*
 * Forwards plugin events, callbacks and log records to a single Unity GameObject as JSON strings
 * through UnitySendMessage, with a separate receiving method for each kind. Logs are also written
 * to Android logcat at the priority that matches their severity before they are forwarded. The
 * Activity for Android calls is Unity's current activity.
 */
package com.belbeza.gs.plugin.core.unity;

import android.app.Activity;
import android.util.Log;

import com.belbeza.gs.plugin.core.context.IPluginContext;
import com.belbeza.gs.plugin.core.context.PluginCallback;
import com.belbeza.gs.plugin.core.context.PluginEvent;
import com.belbeza.gs.plugin.core.context.PluginLog;
import com.unity3d.player.UnityPlayer;

/**
 * Represents the context of a Unity plugin.
 */
public class UnityPluginContext implements IPluginContext
{
    private static final String TAG = "gs.Plugin.Core";

    private static final String UNITY_METHOD_EVENT    = "OnEventReceived";
    private static final String UNITY_METHOD_CALLBACK = "OnCallbackReceived";
    private static final String UNITY_METHOD_LOG      = "OnLogReceived";

    private String unityObject;

    /**
     * Initializes a new instance of UnityPluginContext for a Unity game object.
     *
     * @param unityObject The Unity game object to receive messages.
     */
    public UnityPluginContext(String unityObject)
    {
        // The GameObject name is fixed per instance, so every message from this context goes to
        // the same object.
        this.unityObject = unityObject;
    }

    @Override
    public void event(PluginEvent event)
    {
        UnityPlayer.UnitySendMessage(unityObject, UNITY_METHOD_EVENT, event.toJson());
    }

    @Override
    public void callback(PluginCallback callback)
    {
        UnityPlayer.UnitySendMessage(unityObject, UNITY_METHOD_CALLBACK, callback.toJson());
    }

    @Override
    public void log(PluginLog log)
    {
        final StringBuilder builder = new StringBuilder();
        builder.append(log.getMessage());

        // The data section is appended only when data is present, so a data-less log is just its
        // message text.
        if(log.getData() != null)
        {
            builder.append("\nData:\n");
            builder.append(log.getData().toPrettyJson());
        }

        final String message = builder.toString();
        final Throwable throwable = log.getThrowable();
        // Each severity maps to the logcat call of the same priority, and ASSSERT goes to Log.wtf.
        switch (log.getSeverity())
        {
            case VERBOSE: Log.v(TAG, message, throwable); break;
            case DEBUG: Log.d(TAG, message, throwable); break;
            case INFO: Log.i(TAG, message, throwable); break;
            case WARN: Log.w(TAG, message, throwable); break;
            case ERROR: Log.e(TAG, message, throwable); break;
            case ASSSERT: Log.wtf(TAG, message, throwable); break;
        }

        // Unity receives the compact JSON of the whole log message, not the text built above for
        // logcat.
        UnityPlayer.UnitySendMessage(unityObject, UNITY_METHOD_LOG, log.toJson());
    }

    @Override
    public Activity getActivity()
    {
        return UnityPlayer.currentActivity;
    }
}
