/*
 * Hosts the Google purchase flow launched by Storekit.purchase. On creation it starts a
 * subscription or a one-time purchase through the shared billing manager, based on the productId
 * and isSubscription extras. It then hands the activity result of the store flow to that manager
 * and finishes.
 */
package com.belbeza.gs.plugin.storekit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class StorekitActivity extends Activity
{
    private static final String LOG_TAG = "gs.StorekitActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i(LOG_TAG, "Initializing storekit intermediary activity.");

        if(getIntent().getBooleanExtra("isSubscription", false))
        {
            Storekit.getManager().subscribe(this, getIntent().getStringExtra("productId"));
        }
        else
        {
            Storekit.getManager().purchase(this, getIntent().getStringExtra("productId"));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            Storekit.getManager().handleActivityResult(requestCode, resultCode, data);
        }
        catch (Exception e)
        {
            // Exceptions from handling the result are dropped; finally still runs, so the activity
            // closes either way.
            return;
        }
        finally
        {
            finish();
        }
    }
}
