package jp.cyriria.localnotifyplugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import jp.cyriria.sdk.utilities.DynR;
import jp.cyriria.sdk.utilities.Tools;

/**
 * Shows the local notification UniLocalNotify.SendNotification scheduled, when its alarm fires.
 * The extras give the notification id (PRIMARY_KEY), ticker, title, text and sound; tapping the
 * notification opens the app's launch activity.
 */
public class NotificationReceiver extends BroadcastReceiver {

    private static final String TAG = "NotificationReceiver";

    /**
     * The key UniLocalNotify.ClearAllNotification cancels. Integer.MAX_VALUE is kept out of the
     * keys a game uses for its own notifications.
     */
    public static final int CANCEL_ALL_KEY = Integer.MAX_VALUE;

    /** SOUND_PATH that asks for the default notification sound. */
    private static final String DEFAULT_SOUND = "Default";

    @Override
    public void onReceive(Context context, Intent intent) {
        int primaryKey = intent.getIntExtra("PRIMARY_KEY", 0);
        String ticker = intent.getStringExtra("TICKER");
        String title = intent.getStringExtra("CONTENT_TITLE");
        String text = intent.getStringExtra("CONTENT_TEXT");
        String sound = intent.getStringExtra("SOUND_PATH");
        Log.i("Unity", "NotificationReceiver key: " + primaryKey + " title: " + title + " sound: " + sound);

        String packageName = context.getPackageName();
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The key is both the request code and the notification id, so a later notification under
        // the same key replaces the shown one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, primaryKey, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(DynR.drawable(context, "ic_launcher"))
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        // "Default" plays the default sound; another name is played from res/raw (its extension
        // dropped); no name plays none.
        if (sound != null) {
            if (DEFAULT_SOUND.equals(sound)) {
                builder.setDefaults(Notification.DEFAULT_SOUND);
            } else {
                builder.setSound(Uri.parse("android.resource://" + packageName + "/raw/"
                        + Tools.getPreffix(sound)));
            }
        }

        notificationManager.notify(primaryKey, builder.build());
    }
}
