package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

/**
 * Stand-in for Google Cloud Messaging's base service, whose library is not served. It hands the
 * registrations, unregistrations and messages that reach the app's service to its callbacks; a
 * registration for a sender that getSenderIds does not name is an error.
 */
public abstract class GCMBaseIntentService extends IntentService
{
    protected GCMBaseIntentService()
    {
        super("GCMIntentService");
    }

    protected abstract String[] getSenderIds(Context context);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    protected final void onHandleIntent(Intent intent)
    {
        if (GCMRegistrar.INTENT_RECEIVE.equals(intent.getAction()))
        {
            onMessage(this, intent);
        }
        else if (intent.hasExtra(GCMRegistrar.EXTRA_UNREGISTERED))
        {
            onUnregistered(this, intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED));
        }
        else if (Arrays.asList(getSenderIds(this)).contains(intent.getStringExtra(GCMRegistrar.EXTRA_SENDER)))
        {
            onRegistered(this, intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID));
        }
        else
        {
            onError(this, "INVALID_SENDER");
        }
    }
}
