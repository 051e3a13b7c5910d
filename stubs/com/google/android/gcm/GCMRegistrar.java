package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging's client registrar, whose library is not served and whose
 * push service can't be reached here. Registering makes a new registration id, keeps it, and
 * delivers it to the app's GCM service through Android, as the push service would.
 */
public final class GCMRegistrar
{
    public static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_SENDER = "sender";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar()
    {
    }

    /**
     * Every device here counts as having the push service.
     */
    public static void checkDevice(Context context)
    {
    }

    /**
     * Checks that the app declares the C2D_MESSAGE permission and a service for its push intents.
     */
    public static void checkManifest(Context context)
    {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try
        {
            context.getPackageManager().getPermissionInfo(permission, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
        findService(context);
    }

    public static String getRegistrationId(Context context)
    {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds)
    {
        String registrationId = UUID.randomUUID().toString();
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(PROPERTY_REG_ID, registrationId).apply();
        context.startService(findService(context)
                .putExtra(EXTRA_SENDER, senderIds[0])
                .putExtra(EXTRA_REGISTRATION_ID, registrationId));
    }

    public static void unregister(Context context)
    {
        String registrationId = getRegistrationId(context);
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().remove(PROPERTY_REG_ID).apply();
        context.startService(findService(context).putExtra(EXTRA_UNREGISTERED, registrationId));
    }

    /**
     * The app's service for registration intents, as Android resolves it from the manifest.
     */
    private static Intent findService(Context context)
    {
        Intent intent = new Intent(INTENT_REGISTRATION).addCategory(context.getPackageName()).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services.isEmpty())
        {
            throw new IllegalStateException("No service handles " + INTENT_REGISTRATION);
        }
        return intent.setClassName(context, services.get(0).serviceInfo.name);
    }
}
