// Stand-in for the Unity engine's player class (com.unity3d.player.UnityPlayer), which only a Unity
// build provides. It keeps the activity Unity runs in and, instead of handing messages to game
// objects, logs each one and keeps it in memory so a test or a run can see what Unity received.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    private static final String TAG = "Unity";

    /** The activity Unity runs in; set by UnityPlayerActivity.onCreate. */
    public static Activity currentActivity;

    /**
     * Every message sent so far, oldest first, each as {gameObject, method, message}. Lock it to
     * read; it is notified on each new message, so a reader can wait on it.
     */
    public static final List<String[]> messages = new ArrayList<String[]>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + ": " + message);
        synchronized (messages) {
            messages.add(new String[] {gameObject, method, message});
            messages.notifyAll();
        }
    }
}
