package com.belbeza.gs.plugin.core.context;

import com.belbeza.gs.plugin.core.json.JSONSerializable;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A message to the plugin context. Message holds what the game receives, as keys: "Data" and
 * "Message" here, and what each subclass adds. Null values are left out of the JSON.
 */
public abstract class PluginMessage
{
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    protected final Map<String, Object> Message = new LinkedHashMap<>();

    private final JSONSerializable data;
    private final String message;

    protected PluginMessage(JSONSerializable data, String message)
    {
        this.data = data;
        this.message = message;
        Message.put("Data", data);
        Message.put("Message", message);
    }

    public JSONSerializable getData()
    {
        return data;
    }

    public String getMessage()
    {
        return message;
    }

    public String toJson()
    {
        return GSON.toJson(Message);
    }
}
