package com.belbeza.gs.plugin.core.context;

import android.app.Activity;

/**
 * The context a plugin runs in: it delivers the plugin's events, callbacks and logs to the game.
 */
public interface IPluginContext
{
    void event(PluginEvent event);

    void callback(PluginCallback callback);

    void log(PluginLog log);

    Activity getActivity();
}
