/*
 * Shared base for the Unity bridge classes. It offers two ways to run a command: on one lazily
 * started background HandlerThread, or on the current activity's UI thread. It also provides
 * helpers that turn results into strings sent to a named Unity GameObject through
 * UnitySendMessage. A success sends a model's string form, or {} when it is null. The one-argument
 * failure helper sends a JSON object with code, message and payload, or an empty string when the
 * error is null.
 */
package jp.cyriria.sdk.unity.services;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.cyriria.sdk.models.Model;
import jp.cyriria.sdk.models.ModelList;
import jp.cyriria.sdk.models.SYError;

import org.json.JSONException;
import org.json.JSONObject;

public class Service {

    /**
     * Created on the first callInThread call and never stopped, so every later command reuses it.
     */
    private static HandlerThread thread;

    /**
     * Runs the command on the bridges' one thread, which keeps its own Looper running.
     */
    protected static synchronized void callInThread(final ServiceCommand command) {
        // The Looper lets SDK code create Handlers on this thread, and keeps the thread alive for
        // posted callbacks after execute returns. Every call uses the same thread.
        if (thread == null) {
            // The method is synchronized, so two first calls racing here cannot start two threads.
            thread = new HandlerThread("Service");
            thread.start();
        }
        // A new Handler is built on each call, but all post to the same Looper, so commands run
        // one at a time in posting order.
        new Handler(thread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                command.execute();
            }
        });
    }

    /**
     * Runs the command on the UI thread of the current Unity activity.
     */
    protected static void callInUiThread(final ServiceCommand command) {
        Activity activity = UnityPlayer.currentActivity;
        // Off the UI thread this only posts and returns at once; on the UI thread, runOnUiThread
        // runs the command immediately.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                command.execute();
            }
        });
    }

    protected static void didSuccess(String handler, String callbackName, Model model) {
        String json = "{}";

        if (model != null) {
            json = model.toString();
        }

        UnityPlayer.UnitySendMessage(handler, callbackName, json);
    }

    protected static void didSuccess(String handler, String callbackName, ModelList modelList) {
        String json = "{}";

        if (modelList != null) {
            json = modelList.toString();
        }

        UnityPlayer.UnitySendMessage(handler, callbackName, json);
    }

    protected static void didCancel(String handler) {
        // The body is an empty string, not {}.
        UnityPlayer.UnitySendMessage(handler, "DidCancel", "");
    }

    protected static void didFail(String handler, SYError error) {
        String json = "";

        if (error != null) {

            JSONObject jsonObject = new JSONObject();

            try {
                // A JSONException is only printed, so the keys put before it are still sent.
                jsonObject.put("code", error.getCode());
                jsonObject.put("message", error.getMessage());
                jsonObject.put("payload", error.getPayload());
            } catch (JSONException exception) {
                exception.printStackTrace();
            }

            json = jsonObject.toString();
            Log.v("didFail", json);
        }

        UnityPlayer.UnitySendMessage(handler, "DidFail", json);
    }

    /**
     * Appends Fail to the callback name, so DidConnect becomes DidConnectFail; the body here is
     * error.toString(), not the code/message/payload object.
     */
    protected static void didFail(String handler, String callbackName, SYError error) {
        String json = "";

        if (error != null) {
            json = error.toString();
        }

        UnityPlayer.UnitySendMessage(handler, callbackName + "Fail", json);
    }

}
