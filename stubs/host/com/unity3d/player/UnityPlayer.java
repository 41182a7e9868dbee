package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's UnityPlayer, which no registry serves. It keeps the current
 * activity and writes every message sent to the game to Android's log under one tag.
 */
public class UnityPlayer {
    public static final String TAG = "UnitySendMessage";

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Logs only; Unity calls the named GameObject's method instead.
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}
