// Stand-in for Unity's UnityPlayer: the Unity engine is the host and is not rebuilt here.
// It writes each message to the log instead of handing it to a game object.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    public static Activity currentActivity;

    /**
     * Unity queues such a message for the named game object and runs it later on the engine
     * thread; this stub logs it at once on the calling thread.
     */
    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
    }
}
