/*
 * Stand-in for Unity's player (the engine is not rebuilt here): only the two members the plug-ins
 * use. currentActivity is the game's activity, set by whoever hosts the plug-ins. UnitySendMessage
 * delivers nothing to a scene; it logs one line with tag "Unity", so a run or a test reads the
 * replies that Unity would get from the log.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + " " + message);
    }
}
