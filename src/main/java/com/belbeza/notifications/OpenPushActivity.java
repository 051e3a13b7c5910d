package com.belbeza.notifications;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Opened from a push that carries a "url": reports the push as opened, opens the url and
 * finishes.
 */
public class OpenPushActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent push = getIntent();
        ServerNotification.get().sendPushTracking(this, push.getStringExtra("pushId"), ServerNotification.TRACK_EVENT_CD_OPEN);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(push.getStringExtra("url"))));
        finish();
    }
}
