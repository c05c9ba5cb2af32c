// Stand-in for Unity's com.unity3d.player.UnityPlayer: the engine that loads the plug-ins cannot run
// here. It holds the game's activity and only logs what the plug-ins send to Unity's scripts.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnitySendMessage", gameObject + "." + method + "(" + message + ")");
    }
}
