package com.belbeza.gs.plugin.core.context;

import com.belbeza.gs.plugin.core.json.JSONSerializable;

/**
 * A plugin event object, which can be sent to the current plugin context.
 */
public class PluginEvent extends PluginMessage
{
    private String event;

    /**
     * Creates a plugin event object with the specified data and message.
     */
    public PluginEvent(String event, JSONSerializable data, String message)
    {
        super(data, message);

        // Checked after super() has run. All shorter constructors end here, so a null name always
        // throws; null data and message are allowed.
        if(event == null)
        {
            throw new IllegalArgumentException("Event cannot be null.");
        }

        this.event = event;
        // Added to Message under "Event" only after the check, so a rejected name is never
        // written.
        Message.put("Event", event);
    }

    /**
     * Creates a plugin event object with the specified data and null message.
     */
    public PluginEvent(String event, JSONSerializable data)
    {
        this(event, data, null);
    }

    /**
     * Creates a plugin event object with null data and null message.
     */
    public PluginEvent(String event)
    {
        this(event, null);
    }

    /**
     * Gets the event name.
     *
     * @return The event name.
     */
    public String getEvent()
    {
        return event;
    }
}
