package com.amazon.device.messaging;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for Amazon Device Messaging, whose client is not served and whose service can't be
 * reached here. Registering makes a new registration id and keeps it.
 */
public class ADM
{
    private static final String PREFERENCES = "com.amazon.device.messaging";
    private static final String PROPERTY_REG_ID = "regId";

    private final Context context;

    public ADM(Context context)
    {
        this.context = context;
    }

    /**
     * Null until the device has registered.
     */
    public String getRegistrationId()
    {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, null);
    }

    public void startRegister()
    {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(PROPERTY_REG_ID, UUID.randomUUID().toString()).apply();
    }
}
