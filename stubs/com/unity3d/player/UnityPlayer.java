package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's player: there is no engine here, so a message to Unity is only
 * logged (tag "Unity") as "object/method: text", for a run or a test to read.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String objectName, String methodName, String text) {
        Log.i("Unity", objectName + "/" + methodName + ": " + text);
    }
}
