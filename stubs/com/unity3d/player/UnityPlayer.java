package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player class, which the Unity engine hands the plug-in at run time. It
 * holds the game's current activity and prints each message sent to the game on a line of its
 * own: object, method and message.
 */
public class UnityPlayer
{
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        System.out.println(gameObject + " " + method + " " + message);
    }
}
