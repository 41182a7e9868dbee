/*
 * Sends debug messages to Android's log under one fixed tag.
 */
package jp.co.brimevio.toolset;

import android.util.Log;

public class ToolsetLogger {
    private static final String TAG = "EvtatroToolset";

    public final static void Log(String msg) {
        Log.d(TAG, msg);
    }
}
