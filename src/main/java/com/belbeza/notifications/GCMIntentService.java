/*
 * Handles callbacks from the GCM library: supplies the sender ID, passes incoming messages and new
 * registration IDs to PushMessagesHandler, and only logs errors and unregistration.
 */
package com.belbeza.notifications;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.belbeza.utils.ContextUtils;

public class GCMIntentService extends GCMBaseIntentService
{
	private final String TAG = "GCMIntentService";
	private String[] senderIDs; 
	
    @Override
    protected String[] getSenderIds(Context context)
    {
    	// Built lazily on the first call from the required "GCMSenderID" property, then reused by
    	// later calls on the same service instance.
    	if (senderIDs == null)
    	{
    		String senderID = ContextUtils.get(this).getRequiredProperty("GCMSenderID");
	    	senderIDs = new String[] { senderID };
    	}
    	
		return senderIDs;
    }

    @Override
    protected void onError(Context ctx, String msg)
    {
    	Log.w(TAG, "onError " + msg);
    }

    @Override
    protected void onMessage(Context ctx, Intent messageIntent)
    {
        PushMessagesHandler.processMessage(this, messageIntent);
    }

    @Override
    protected void onRegistered(Context ctx, String gcmID)
    {
        Log.d(TAG, "GCMID is " + gcmID);
        PushMessagesHandler.register(ctx, gcmID);
    }

    @Override
    protected void onUnregistered(Context ctx, String gcmID)
    {
    	Log.d(TAG, "onUnregistered " + gcmID);
    }

}
