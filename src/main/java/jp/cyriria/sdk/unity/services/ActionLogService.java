package jp.cyriria.sdk.unity.services;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import jp.cyriria.sdk.services.ActionLogService_;

/**
 * Static bridge for Unity. Each call looks up the action-log service from
 * UnityPlayer.currentActivity at call time, on the caller's thread.
 */
public class ActionLogService extends Service {

    public static void startSession() {
        Activity activity = UnityPlayer.currentActivity;
        final ActionLogService_ service = ActionLogService_.getInstance_(activity);
        service.startSession();
    }

    public static void endSession() {
        Activity activity = UnityPlayer.currentActivity;
        final ActionLogService_ service = ActionLogService_.getInstance_(activity);
        service.endSession();
    }

    public static void setUserId(String userId) {
        Activity activity = UnityPlayer.currentActivity;
        final ActionLogService_ service = ActionLogService_.getInstance_(activity);
        service.setUserId(userId);
    }

    public static void logBoot() {
        Activity activity = UnityPlayer.currentActivity;
        final ActionLogService_ service = ActionLogService_.getInstance_(activity);
        service.logBoot();
    }

    public static void logTap(String src, String dst) {
        Activity activity = UnityPlayer.currentActivity;
        final ActionLogService_ service = ActionLogService_.getInstance_(activity);
        service.logTap(src, dst);
    }

    public static void logEvent(String type, HashMap<String, String> parameters) {
        Log.i("ActionLogService", type);
        Activity activity = UnityPlayer.currentActivity;
        final ActionLogService_ service = ActionLogService_.getInstance_(activity);
        service.logEvent(type, parameters);
    }

    public static int sendable() {
        Activity activity = UnityPlayer.currentActivity;
        final ActionLogService_ service = ActionLogService_.getInstance_(activity);
        // Returns the enum's ordinal, so Unity must list the values in the same order; reordering
        // the enum changes the numbers it receives.
        return service.sendable().ordinal();
    }
}
