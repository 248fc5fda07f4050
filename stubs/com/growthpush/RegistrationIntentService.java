// Stand-in for Growth Push's registration service (com.growthpush.RegistrationIntentService), which
// no registry serves. It takes the device's GCM registration for the sender id given in the intent,
// or else the app's gcmSenderId string, and logs the token it would send to Growth Push (there is no Growth Push server to send it to).
package com.growthpush;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

public class RegistrationIntentService extends IntentService {
    private static final String TAG = "GrowthPush";
    private static final String EXTRA_SENDER_ID = "senderId";

    public RegistrationIntentService() {
        super("GrowthPushRegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String senderId = intent == null ? null : intent.getStringExtra(EXTRA_SENDER_ID);
        if (senderId == null) {
            int id = getResources().getIdentifier("gcmSenderId", "string", getPackageName());
            senderId = id == 0 ? null : getString(id);
        }
        if (senderId == null || senderId.length() == 0) {
            throw new IllegalArgumentException("No sender id in extra " + EXTRA_SENDER_ID + " or string gcmSenderId");
        }

        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);
        String token = GCMRegistrar.getRegistrationId(this);
        if (token.length() == 0) {
            // The id comes later, through the app's GCM intent service.
            GCMRegistrar.register(this, senderId);
            Log.i(TAG, "Registration requested for sender " + senderId);
        } else {
            Log.i(TAG, "Token for Growth Push (sender " + senderId + "): " + token);
        }
    }
}
