package com.belbeza.gs.plugin.core.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * An object that reaches the game as JSON: its fields, by Gson, so @SerializedName names apply.
 */
public abstract class JSONSerializable
{
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Gson PRETTY_GSON = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();

    public String toJson()
    {
        return GSON.toJson(this);
    }

    public String toPrettyJson()
    {
        return PRETTY_GSON.toJson(this);
    }
}
