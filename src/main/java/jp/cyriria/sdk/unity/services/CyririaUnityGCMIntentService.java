package jp.cyriria.sdk.unity.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.unity3d.player.UnityPlayer;

import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.unity.activities.CustomActivity;
import jp.cyriria.sdk.utilities.DynR;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's GCM intent service (declared in the manifest). A new registration id goes to the
 * server through PushService.asyncRegister, which answers on PushHandler with DidRegister or
 * DidFail. A message is shown as a notification; tapping it opens CustomActivity with the extras
 * "message" and "payload", and CustomActivity then sends DidLaunchFromRemoteNotification.
 */
public class CyririaUnityGCMIntentService extends GCMBaseIntentService {

    private static final String TAG = "CyririaUnityGCMIntentService";
    private static final String HANDLER = "PushHandler";

    /**
     * One id for every push notification: a new message replaces the one shown, and the tap opens
     * the app with the latest message.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Android creates the service through this constructor. The sender id is given to
     * GCMRegistrar.register by the unity PushService, so none is passed here.
     */
    public CyririaUnityGCMIntentService() {
        super();
    }

    /**
     * Sends {"message": message, "payload": payload} to Unity's PushHandler under callbackName. A
     * null part is sent as JSON null.
     */
    public static void callPushHandler(String message, String payload, String callbackName) {
        JSONObject json = new JSONObject();
        try {
            json.put("message", message == null ? JSONObject.NULL : message);
            json.put("payload", payload == null ? JSONObject.NULL : payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UnityPlayer.UnitySendMessage(HANDLER, callbackName, json.toString());
    }

    @Override
    protected void onRegistered(Context context, final String regId) {
        Log.i(TAG, "onRegistered: " + regId);
        // The server's answer comes back on the Looper of the calling thread; this service's own
        // thread ends when it stops, so the call runs on a thread that keeps its Looper.
        Service.callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                PushService.asyncRegister(regId);
            }
        });
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        Log.i(TAG, "onUnregistered: " + regId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        String payload = intent.getStringExtra("payload");
        Log.i(TAG, "onMessage: message=" + message + " payload=" + payload);

        Intent launch = new Intent(context, CustomActivity.class);
        launch.putExtra("message", message);
        launch.putExtra("payload", payload);
        // A running CustomActivity gets the intent through onNewIntent instead of a second copy.
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, launch,
                PendingIntent.FLAG_UPDATE_CURRENT);

        PackageManager packageManager = context.getPackageManager();
        CharSequence title = packageManager.getApplicationLabel(context.getApplicationInfo());

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(DynR.drawable(context, "ic_launcher"))
                .setContentTitle(title)
                .setContentText(message)
                .setTicker(message)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Reported on PushHandler as DidFail, like a failed server registration. The code is
     * SYError.EXCEPTION and the payload {"gcm": errorId}.
     */
    @Override
    protected void onError(Context context, String errorId) {
        Log.w(TAG, "onError: " + errorId);
        Service.didFail(HANDLER, new SYError(SYError.EXCEPTION, "GCM error: " + errorId,
                ApplicationError.generatePayload("gcm", errorId)));
    }
}
