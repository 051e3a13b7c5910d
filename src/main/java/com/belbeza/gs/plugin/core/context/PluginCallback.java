package com.belbeza.gs.plugin.core.context;

import com.belbeza.gs.plugin.core.json.JSONSerializable;

/**
 * A plugin callback object, which can be sent to the current plugin context.
 */
public class PluginCallback extends PluginMessage
{
    private long callbackId;

    /**
     * Creates a plugin callback object with the specified data and message.
     */
    public PluginCallback(long callbackId, JSONSerializable data, String message)
    {
        // Any callback id is accepted, including zero and negative values; it is not checked.
        super(data, message);
        this.callbackId = callbackId;

        // Runs after super(), so "CallbackId" is added alongside whatever the base constructor
        // already put into Message.
        Message.put("CallbackId", callbackId);
    }

    /**
     * Creates a callback event object with the specified data and null message.
     */
    public PluginCallback(long callbackId, JSONSerializable data)
    {
        this(callbackId, data, null);
    }

    /**
     * Creates a callback event object with null data and null message.
     */
    public PluginCallback(long callbackId)
    {
        this(callbackId, null, null);
    }

    /**
     * Gets the callback id.
     *
     * @return The callback id.
     */
    public long getCallbackId()
    {
        return callbackId;
    }
}
