package com.belbeza.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

/**
 * Reads and writes JSON text. parse gives maps, lists, strings, booleans, whole numbers as Long
 * and other numbers as Double; stringify writes those back.
 */
public final class JSON
{
    private static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .disableHtmlEscaping()
            .create();

    private JSON()
    {
    }

    public static Object parse(String json)
    {
        return GSON.fromJson(json, Object.class);
    }

    public static String stringify(Object value)
    {
        return GSON.toJson(value);
    }
}
