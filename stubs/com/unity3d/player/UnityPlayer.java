/*
 * Stand-in for the Unity engine's player view; the engine is not rebuilt here. UnitySendMessage
 * logs, under the tag "Unity", what the game's script would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

public class UnityPlayer extends View {

    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
    }

    /**
     * Only logs; in Unity this calls the named method, with the message as its argument, on the
     * named GameObject's scripts.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
