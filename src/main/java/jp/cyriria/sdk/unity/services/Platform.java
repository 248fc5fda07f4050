/*
 * Static getters that Unity calls to read platform state. Each one looks up the SDK's Platform_
 * instance for the current Unity activity and returns its value on the calling thread, with no
 * thread hop and nothing stored in this class. init records this bridge's SDK revision on that
 * same instance.
 */
package jp.cyriria.sdk.unity.services;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.cyriria.sdk.models.Session;
import jp.cyriria.sdk.services.Platform_;

public class Platform {
    private static String TAG = "Platform";

    public static void init() {
        Log.d(TAG, "platform Init Start");
        Activity activity = UnityPlayer.currentActivity;
        // The instance is fetched anew from the current activity on every call; no reference is
        // kept between calls.
        Platform_ platform = Platform_.getInstance_(activity);
        // The revision string is fixed in code and is passed unchanged to the SDK.
        platform.setSdkRevision("1.26.7");
        Log.d(TAG, "platform Init Finished");
    }

    public static String getSession() {
        Activity activity = UnityPlayer.currentActivity;
        Platform_ platform = Platform_.getInstance_(activity);
        Session session = platform.getSession();

        // With no session, null is returned to Unity rather than an empty string, so callers must
        // check for null.
        if (session != null) {
            return session.toString();
        } else {
            return null;
        }
    }

    public static String getGuid() {
        Activity activity = UnityPlayer.currentActivity;
        Platform_ platform = Platform_.getInstance_(activity);
        // The guid is passed through as the SDK returns it, with no conversion.
        return platform.getGuid();
    }

    public static String getLanguage() {
        Activity activity = UnityPlayer.currentActivity;
        Platform_ platform = Platform_.getInstance_(activity);
        return platform.getLanguage();
    }

    public static String getStore() {
        Activity activity = UnityPlayer.currentActivity;
        Platform_ platform = Platform_.getInstance_(activity);
        return platform.getStore();
    }

    public static String getAppVersion() {
        Activity activity = UnityPlayer.currentActivity;
        Platform_ platform = Platform_.getInstance_(activity);
        return platform.getAppVersion();
    }

    public static String getCountry() {
        Activity activity = UnityPlayer.currentActivity;
        Platform_ platform = Platform_.getInstance_(activity);
        return platform.getCountry();
    }

}
