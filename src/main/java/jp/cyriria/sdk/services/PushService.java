/*
 * Registers for push messages and schedules local notifications. register saves the caller's
 * handler and forwards it to the GCM bean. asyncRegister sends a registration id, together with
 * the platform guid and credential, to the push-token service on its own looper thread and reports
 * the outcome to that saved handler. scheduleLocalNotification sets a wake-up alarm whose
 * broadcast reaches NotificationReceiver, which posts a notification that opens the app. Alarms
 * are identified by their request code, which is carried as the intent type, so
 * cancelLocalNotification can rebuild a matching PendingIntent from the code alone.
 */
package jp.cyriria.sdk.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Calendar;

import jp.cyriria.sdk.application.AbstractApplication;
import jp.cyriria.sdk.models.PushToken;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.services.interfaces.IPushService;
import jp.cyriria.sdk.services.push.GCMService;
import jp.cyriria.sdk.utilities.DynR;
import jp.cyriria.sdk.utilities.Tools;
import jp.cyriria.sdk.web.HttpClient;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;
import jp.cyriria.sdk.web.services.PushTokensService;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean(scope = EBean.Scope.Singleton)
public class PushService implements IPushService {

	final private static String TAG = "PushService";


	@Bean(Platform.class) Platform platform;
	@Bean(HttpClient.class) HttpClient client;
	@RootContext protected Context context;

	@Bean(GCMService.class) IPushService gcm;


	@Bean
	PushTokensService pushTokensService;


	static boolean isADM = false;

	static public boolean isADMAvailable(){
		return false;
	}

	/**
	 * Set by register and read from asyncRegister's background thread; while null, results are
	 * only logged.
	 */
	public IPushService.RegisterHandler registerHandler;

	@Override
	public void register(IPushService.RegisterHandler handler) {
		// The handler is saved before forwarding so that a later asyncRegister can report to it.
		this.registerHandler = handler;
		gcm.register(handler);
	}

	// Registers the push token on a background thread with its own looper.
	public void asyncRegister(final String registrationId) {
		(new Thread(new Runnable() {
		    public void run() {
			// Both response callbacks quit this thread's looper, so a single response ends the
			// thread.
			Looper.prepare(); //For Preparing Message Pool for the child Thread
			pushTokensService.create(platform.getGuid(), platform.getCredential(), registrationId, new ModelHttpResponseHandler<PushToken>() {
				@Override
				public void onSuccess(PushToken model) {
					Log.i(TAG, "init is successful");
					if (registerHandler != null) {
						registerHandler.onRegister(model);
					}
					Looper.myLooper().quit();

				}

				@Override
				public void onFailure(SYError error) {
					Log.i(TAG, "init is failure");
					if (registerHandler != null) {
						registerHandler.onFailure(error);
					}
					Looper.myLooper().quit();
				}
			});
			// loop() blocks until the answer's handler quits the looper, which ends the thread.
			Looper.loop(); //Loop in the message queue
		    }
		})).start();
	}

	@Override
	public void scheduleLocalNotification(String message, int alarmSeconds, String soundFileName, int requestCode) {
		// Trigger time is wall-clock now plus alarmSeconds; for example 60 fires one minute later,
		// and RTC_WAKEUP wakes the device to deliver it.
		Log.d(TAG, String.format("message: %s, interval: %d, tag: %d", message, alarmSeconds, requestCode));
		PendingIntent pendingIntent = getPendingIntent(message, soundFileName, requestCode);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, alarmSeconds);
		AlarmManager am = (AlarmManager) AbstractApplication.context.getSystemService(Context.ALARM_SERVICE);
		// AlarmManager replaces an earlier alarm with an equal PendingIntent, so reusing a request
		// code reschedules rather than adds.
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
		Log.d(TAG, "scheduleLocalNotification started");
	}

	@Override
	public void cancelLocalNotification(int requestCode) {
		//Cancel the alarm registered for this tag.
		PendingIntent pendingIntent = getPendingIntent(null, null, requestCode);
		AlarmManager am = (AlarmManager) AbstractApplication.context.getSystemService(Context.ALARM_SERVICE);
		// Intent matching ignores extras, so the null message and sound still match the scheduled
		// alarm with the same request code.
		am.cancel(pendingIntent);
		Log.d(TAG, String.format("scheduleLocalNotification cancelled tag: %d", requestCode));
	}

	/**
	 * The request code becomes both the intent type and the PendingIntent request code; for
	 * example code 5 gives type "5", which keeps alarms with different codes distinct.
	 * FLAG_UPDATE_CURRENT overwrites the extras of an existing match.
	 */
	private PendingIntent getPendingIntent(String content, String soundFileName, int requestCode) {
		Context context = AbstractApplication.context;
		String packageName = context.getPackageName();

		Intent intent = new Intent(context, NotificationReceiver.class);
		intent.setType(Integer.toString(requestCode));
		intent.putExtra(packageName + NotificationReceiver.EXTRA_POSTFIX_TICKER_DETAIL, content);
		intent.putExtra(packageName + NotificationReceiver.EXTRA_POSTFIX_SOUND, soundFileName);
		return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Runs when an alarm fires and rebuilds the message, sound and request code from the intent
	 * sent by getPendingIntent.
	 */
	public static class NotificationReceiver extends BroadcastReceiver {
		final static String EXTRA_POSTFIX_TICKER_DETAIL = ".extra.localnotification.ticker.DETAIL";
		final static String EXTRA_POSTFIX_SOUND = ".extra.localnotification.SOUND";

		@Override
		public void onReceive(Context context, Intent intent) {
			String packageName = context.getPackageName();
			// Reverses setType in getPendingIntent; the extra keys are likewise prefixed with the
			// package name on both sides.
			int requestCode = Integer.valueOf(intent.getType());
			String content = intent.getStringExtra(packageName + EXTRA_POSTFIX_TICKER_DETAIL);
			String soundFileName = intent.getStringExtra(packageName + EXTRA_POSTFIX_SOUND);

			Log.d(getClass().getSimpleName(), String.format("notify fired content: %s, tag: %d", content, requestCode));

			PackageManager packageManager = context.getPackageManager();

			Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
			// NEW_TASK is needed to start an activity from a receiver context; CLEAR_TOP with
			// SINGLE_TOP reuses the app's existing activity.
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			ApplicationInfo applicationInfo;
			try {
				// The app label used as the title comes from this lookup; if it fails, no
				// notification is shown.
				applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				return;
			}

			// The icon is looked up by the resource name "ic_launcher" through DynR.
			int appIconResId = DynR.drawable(context, "ic_launcher");
			BitmapFactory.decodeResource(context.getResources(), appIconResId);
			// Lights and vibration are the defaults, and auto-cancel removes the notification when
			// it is tapped.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setContentIntent(pendingIntent)
				.setSmallIcon(appIconResId)
				.setContentTitle(packageManager.getApplicationLabel(applicationInfo))
				.setContentText(content)
				.setTicker(content)
				.setWhen(System.currentTimeMillis())
				.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
				.setAutoCancel(true);

			// A null sound keeps only lights and vibration; "default" switches to all defaults,
			// including sound; any other name becomes a raw-resource URI built from
			// Tools.getPreffix of that name.
			if (soundFileName != null) {
				if ("default".equals(soundFileName)) {
					builder.setDefaults(Notification.DEFAULT_ALL);
				} else {
					String resPath = "android.resource://" + context.getPackageName() + "/raw/";
					resPath += Tools.getPreffix(soundFileName);
					builder.setSound(Uri.parse(resPath));
				}
			}

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The request code is reused as the notification id, so a later alarm with the same
			// code replaces the shown notification.
			notificationManager.notify(requestCode, builder.build());
		}
	}
}
