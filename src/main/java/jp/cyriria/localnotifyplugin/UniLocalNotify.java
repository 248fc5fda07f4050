/*
 * Schedules, cancels and checks local notifications for Unity through Android's AlarmManager. Each
 * request builds a broadcast Intent aimed at NotificationReceiver and wraps it in a PendingIntent
 * whose request code is the caller's key, so scheduling and cancelling with the same key address
 * the same alarm. The shorter SendNotification overloads fill in ticker, title, content or sound
 * and delegate to the six-argument form. Every method except ClearAllNotification reads the
 * context from UnityPlayer.currentActivity, so a Unity activity must be current when they run.
 */
package jp.cyriria.localnotifyplugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;

public class UniLocalNotify {
	// AppOpsManager の非公開メンバ名(リフレクションで参照)
	private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
	/**
	 * If either name is not found on the running platform, IsUserAccept catches the reflection
	 * exception and reports false.
	 */
	private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";

	/**
	 * 指定秒数後にローカル通知を予約する
	 */
	public void SendNotification(long delaySeconds, int pkey, String ticker, String title, String content,String sound) {
		Log.i("Unity", "SendNotificationStart");
		// A null current activity makes the next line throw NullPointerException.
		Activity activity = UnityPlayer.currentActivity;
		Context context = activity.getApplicationContext();

		// Intent for Notification
		Intent intent = new Intent(context, NotificationReceiver.class);
		// Extras take no part in PendingIntent matching, so they only carry content to the
		// receiver and ClearNotification can match with a bare Intent.
		intent.putExtra("PRIMARY_KEY", pkey);
		intent.putExtra("TICKER", ticker);
		intent.putExtra("CONTENT_TITLE", title);
		intent.putExtra("CONTENT_TEXT", content);
		intent.putExtra("SOUND_PATH", sound);

		// 指定時刻を作成
		Calendar targetCal = Calendar.getInstance();
		// 現在時刻をセット
		targetCal.setTimeInMillis(System.currentTimeMillis());
		Log.i("Unity", "now:" + targetCal.toString());
		// 経過時間をセット
		targetCal.add(Calendar.SECOND, (int) delaySeconds);

		Log.i("Unity", "alarm:" + targetCal.toString());
		// With request code pkey and FLAG_UPDATE_CURRENT, a second call with the same key updates
		// the extras, and am.set replaces the earlier alarm for that PendingIntent.
		PendingIntent sender = PendingIntent.getBroadcast(context, pkey,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// アラームをセットする
		AlarmManager am = (AlarmManager) context
				.getSystemService(android.content.Context.ALARM_SERVICE);
		// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
		am.set(AlarmManager.RTC_WAKEUP, targetCal.getTimeInMillis(), sender);
	}

	// サウンド指定なし("Default")のオーバーロード
	public void SendNotification(long delaySeconds, int pkey, String ticker,
			String title, String content) {
		SendNotification(delaySeconds, pkey, ticker, title, content, "Default");
	}

	public void SendNotification(long delaySeconds, int pkey, String title,String content) {
		// The title doubles as the ticker text.
		SendNotification(delaySeconds, pkey, title, title, content,"Default");
	}

	public void SendNotification(long delaySeconds, int pkey, String content) {
		// The content fills both ticker and title, and the body text is left empty.
		SendNotification(delaySeconds, pkey, content, content, "", "Default");
	}

	/**
	 * ローカル通知キャンセル
	 */
	public void ClearNotification(int pkey) {
		Log.i("Unity", "ClearNotificationStart");
		Activity activity = UnityPlayer.currentActivity;
		Context context = activity.getApplicationContext();

		// Intent for Notification
		Intent intent = new Intent(context, NotificationReceiver.class);

		// 同じ条件のPendingIntentを取得する(既存のものは取り消して作り直す)
		PendingIntent sender = PendingIntent.getBroadcast(context, pkey,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);

		// アラームの解除。PendingInetnとアラームメッセージは同一のものを指定すること。
		AlarmManager am = (AlarmManager) context
				.getSystemService(android.content.Context.ALARM_SERVICE);
		// Alarms match by an equal PendingIntent, meaning the same receiver class and request
		// code, so a key with nothing scheduled cancels nothing.
		am.cancel(sender);

		// PendingIntentの解除
		sender.cancel();
	}

	/**
	 * すべてのローカルメッセージのキャンセル
	 */
	public void ClearAllNotification() {
		Log.i("Unity", "ClearAllNotificationStart");
		// Cancels only the alarm registered under CANCEL_ALL_KEY, exactly as ClearNotification
		// would with that key.
		ClearNotification(NotificationReceiver.CANCEL_ALL_KEY);
	}

	/**
	 * ユーザ側からの通知許可があるかどうかを伺う(API18未満は常にFalse)
	 */
	public boolean IsUserAccept() {
		boolean ret = false;

		// JELLY_BEAN_MR2 is API 18; below it the method returns false without any check.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			Log.i("Unity", "IsUserAccept:Not Supported return false");
			ret = false;
		} else {
			Log.i("Unity", "IsUserAccept:Supported");
			Activity activity = UnityPlayer.currentActivity;
			Context context = activity.getApplicationContext();

			AppOpsManager appOps =(AppOpsManager) context.getSystemService(context.APP_OPS_SERVICE);
			ApplicationInfo appInfo = context.getApplicationInfo();
			
			//UnityContextのgetPackageName()ではなくUnityPlayer.currentActivityのgetApplicationContext()からPackageNameを取得すること
			String pkg =context.getApplicationContext().getPackageName();
			// The app's own uid and package name are passed so the op is checked for this app.
			int uid = appInfo.uid;


			try {
				//checkOpNoThrowをリフレクションで呼び出し

				//該当クラス取得
				Class<?> clazz = Class.forName(AppOpsManager.class.getName());
				//該当メソッドを取得
				Method checkOpNoThrowMethod = clazz.getMethod(CHECK_OP_NO_THROW,
						new Class[] { int.class, int.class, String.class });

				//DeclaredField＝protectedも含めたメンバを取得できる
				Field fld = clazz.getDeclaredField(OP_POST_NOTIFICATION);
				// For a static field Field.get ignores its argument and returns the op code
				// constant.
				int opPostNotificationValue = (Integer) fld.get(Integer.class);
				
				Integer mode =(Integer) checkOpNoThrowMethod.invoke(appOps, new Object[] { opPostNotificationValue, uid, pkg });
				// Any mode other than MODE_ALLOWED, such as MODE_IGNORED, gives false.
				ret = (mode.intValue() == AppOpsManager.MODE_ALLOWED);
			} catch (ClassNotFoundException e) {
				// Each reflection failure is only printed, leaving ret false.
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}

		return ret;
	}
}
