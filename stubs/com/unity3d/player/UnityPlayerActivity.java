package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity game's own launcher activity, so that the manifest has one.
 */
public class UnityPlayerActivity extends Activity
{
}
