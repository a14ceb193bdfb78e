/*
 * Only logs each message, unlike Unity, whose UnitySendMessage calls the named method on the named
 * game object.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Plain stand-in for Unity's own UnityPlayer, which the engine supplies when it loads these plug-ins.
 * Unity is not rebuilt here: this holds only the two members that the plug-ins use. Each message that
 * would go to the game is written to android.util.Log under the tag {@link #TAG}, as
 * "gameObject method message", where the example and the tests read it.
 */
public class UnityPlayer {
    public static final String TAG = "UnitySendMessage";

    public static Activity currentActivity;

    public static void UnitySendMessage(String obj, String method, String msg) {
        Log.i(TAG, obj + " " + method + " " + msg);
    }
}
