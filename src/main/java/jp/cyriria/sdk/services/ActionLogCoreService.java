package jp.cyriria.sdk.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import jp.cyriria.sdk.services.actionlog.AWSKinesis;
import jp.cyriria.sdk.services.actionlog.ActionLogDB;
import jp.cyriria.sdk.services.interfaces.IActionLogCoreService;
import jp.cyriria.sdk.services.interfaces.IActionLogService;
import jp.cyriria.sdk.web.services.AWSCredentailWebService;
import jp.cyriria.sdk.web.services.AWSIdentityService;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records action log rows (type, params as JSON, time) in the SQLite store; sendLumpActionLog hands
 * the stored rows to Kinesis, which deletes each row once it is accepted.
 */
@EBean(scope = EBean.Scope.Singleton)
public class ActionLogCoreService implements IActionLogCoreService {

    private static final String TAG = "ActionLogCoreService";

    /**
     * The "pf" of every record sent.
     */
    public static final String PLATFORM = "android";

    static final String PREFERENCES = "CYRIRIA_ACTIONLOG_PREFERENCE";
    static final String PREFERENCES_USERID = "user_id";

    public static final String TYPE_BOOT = "boot";
    public static final String TYPE_TAP = "tap";
    public static final String TYPE_SESSION_START = "session_start";
    public static final String TYPE_SESSION_END = "session_end";

    @RootContext
    public Context context;

    @Bean(Platform.class)
    public Platform platform;

    @Bean
    public AWSIdentityService awsIdentityService;

    @Bean
    public AWSCredentailWebService awsCredentailWebService;

    @SystemService
    protected ConnectivityManager connectivityManager;

    /**
     * The store of rows waiting to be sent; made after injection.
     */
    public ActionLogDB actionLogDB;

    /**
     * True while sendLumpActionLog is handing rows over; a call made meanwhile returns at once.
     * AbstractApplication clears it on resume.
     */
    public boolean isSending = false;

    @AfterInject
    protected void init() {
        actionLogDB = new ActionLogDB(context);
    }

    @Override
    public void logBoot() {
        log(TYPE_BOOT, new JSONObject());
    }

    @Override
    public void logEvent(String eventName, HashMap<String, String> logData) {
        JSONObject params = new JSONObject();
        if (logData != null) {
            try {
                for (Map.Entry<String, String> entry : logData.entrySet()) {
                    params.put(entry.getKey(), entry.getValue());
                }
            } catch (JSONException e) {
                Log.w(TAG, "logEvent " + eventName + ": " + e);
            }
        }
        log(eventName, params);
    }

    @Override
    public void logTap(String screenName, String tapName) {
        JSONObject params = new JSONObject();
        try {
            params.put("screen_name", screenName);
            params.put("tap_name", tapName);
        } catch (JSONException e) {
            Log.w(TAG, "logTap: " + e);
        }
        log(TYPE_TAP, params);
    }

    @Override
    public void startSession() {
        log(TYPE_SESSION_START, new JSONObject());
    }

    @Override
    public void endSession() {
        log(TYPE_SESSION_END, new JSONObject());
    }

    /**
     * Kept in a private preferences file, so it outlives the process. null removes it.
     */
    @Override
    public void setUserId(String userId) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        if (userId == null) {
            editor.remove(PREFERENCES_USERID);
        } else {
            editor.putString(PREFERENCES_USERID, userId);
        }
        editor.commit();
    }

    /**
     * null until setUserId has stored one.
     */
    public String getUserId() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PREFERENCES_USERID, null);
    }

    @Override
    public IActionLogService.SendableStatus sendable() {
        return AWSKinesis.getStatus();
    }

    /**
     * With Kinesis in use, the stored rows are handed to it (it sends on a thread of its own).
     */
    public void sendLumpActionLog() {
        synchronized (this) {
            if (isSending) {
                Log.d(TAG, "already sending");
                return;
            }
            isSending = true;
        }
        try {
            if (platform.useKinesis()) {
                AWSKinesis.getInstance(this).submitAllRecords();
            }
        } finally {
            isSending = false;
        }
    }

    @SuppressWarnings("deprecation")
    public boolean isNetworkOnline() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * ts is the time in seconds since 1970 (UTC).
     */
    private void log(String type, JSONObject params) {
        String ts = String.valueOf(System.currentTimeMillis() / 1000);
        actionLogDB.insertDB(ts, type, params.toString());
        Log.v(TAG, "log " + type + " " + params);
    }
}
