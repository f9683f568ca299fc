// Stand-in for Unity's UnityPlayer: Unity itself is not rebuilt. Each message that the Java
// layer sends to a GameObject is handed on, in order, as one log line under the tag "Unity":
// "<gameObject>.<method>: <message>".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, gameObject + "." + methodName + ": " + message);
    }
}
