// Stand-in for Unity's com.unity3d.player.UnityPlayer (the Unity host, not served): the current
// activity and UnitySendMessage, which prints each message on stdout.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
    }
}
