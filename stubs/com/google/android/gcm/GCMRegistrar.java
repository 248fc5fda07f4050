// Stand-in for the GCM client library (com.google.android.gcm.GCMRegistrar), which no registry
// serves. There is no GCM server: register makes the registration id itself, from the sender id
// and the device, and hands it to the app's GCM intent service the way GCM delivers it.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public final class GCMRegistrar {
    private static final String TAG = "GCMRegistrar";
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_ERROR = "error";
    static final String EXTRA_UNREGISTERED = "unregistered";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** GCM needs API level 8 or later. */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of "
                    + Build.VERSION.SDK_INT + ")");
        }
    }

    /**
     * The app must declare the permission {package}.permission.C2D_MESSAGE and a service that
     * handles the REGISTRATION intent.
     */
    public static void checkManifest(Context context) {
        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        String permission = packageName + ".permission.C2D_MESSAGE";
        try {
            packageManager.getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
        if (findServices(context).isEmpty()) {
            throw new IllegalStateException("No service of " + packageName + " handles "
                    + ACTION_REGISTRATION);
        }
    }

    /** The stored registration id, or "" when the app is not registered. */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Registers the device for the sender id: the id reaches the app's GCM intent service as a
     * REGISTRATION intent with extra registration_id.
     */
    public static void register(Context context, String senderId) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String registrationId = "APA91b" + digest(senderId + "|" + context.getPackageName() + "|"
                + androidId + "|" + Build.FINGERPRINT);
        Log.v(TAG, "Registering " + context.getPackageName() + " for sender " + senderId);

        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.putExtra(EXTRA_REGISTRATION_ID, registrationId);
        deliver(context, intent);
    }

    static void setRegistrationId(Context context, String registrationId) {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId).apply();
    }

    /** Starts the app's service that handles the intent's action with that intent. */
    private static void deliver(Context context, Intent intent) {
        List<ResolveInfo> services = findServices(context);
        if (services.isEmpty()) {
            throw new IllegalStateException("No service of " + context.getPackageName() + " handles "
                    + ACTION_REGISTRATION);
        }
        intent.setClassName(context.getPackageName(), services.get(0).serviceInfo.name);
        context.startService(intent);
    }

    private static List<ResolveInfo> findServices(Context context) {
        Intent intent = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
        return context.getPackageManager().queryIntentServices(intent, 0);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
