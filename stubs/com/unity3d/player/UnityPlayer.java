// Stand-in for the Unity engine's UnityPlayer: UnitySendMessage hands each message to the log under the tag
// "UnityPlayer", so a run and a test read what reached the game.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    /**
     * Real Unity invokes that GameObject's method; this stub never does.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + ": " + message);
    }
}
