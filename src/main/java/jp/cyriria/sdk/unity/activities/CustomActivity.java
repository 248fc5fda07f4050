package jp.cyriria.sdk.unity.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ValueCallback;

import jp.cyriria.sdk.unity.services.CyririaUnityGCMIntentService;
import jp.cyriria.unity.plugin.OnClickBackKeyListener;

/**
 * Unity entry activity that adds back-key forwarding, push-launch detection on resume, and
 * file-chooser results.
 */
public class CustomActivity extends AbstractUnityActivity implements MediaPlayer.OnCompletionListener {
	public ValueCallback<Uri> mUploadMessage;
	public final static int FILECHOOSER_RESULTCODE = 1;

	/**
	 * Both fields are static, so they are shared by every instance and outlive any single
	 * activity.
	 */
	public static Activity instance = null;
	public static OnClickBackKeyListener onClickBackKeyListener = null;
	IntentFilter gcmFilter;

	// 必須
	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d("Unity", "onCompletion");
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Only the key-down of Back calls the listener, so it fires once per press. The event
		// still goes to super, so default Back handling is not suppressed.
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				Log.d("Unity", "ClickBackKey");
				if (onClickBackKeyListener != null) {
					onClickBackKeyListener.OnClickBackKey();
				}
				break;
			default:
				break;
			}
		default:
			break;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        new AlertDialog.Builder(this)
                .setTitle("modforum.example/forum/\n" +
                        "https://social.example/modpage"
                )
                .setMessage(
                        "HACKS:\n" +
                                "1. 弱化怪物\n\n" +
                                "有修改就有風險，請斟酌使用"
                )
                .setPositiveButton("Hacked by SampleModder", null)
                .show();
		super.onCreate(savedInstanceState);
		Log.i("Java", "onCreate called with currentActivity = " + this);

		instance = this;
		setTheme(0);
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent lets onResume read the extras of the latest launch, such as
		// a notification tapped while the app is already running.
		setIntent(intent);
	}

	private boolean isPushLaunch = false;
	private static String TAG = "jp.cyriria.sdk.unity.CustomActivity";

	// リジューム時、push起動かそれ以外(プッシュなしアプリ起動)か判定
	@Override
	public void onResume() {
		super.onResume();

		Log.w(TAG, "CustomActivity.onResume");

		// インテントを取り出す
		Intent i = getIntent();

		// エクストラぶっこまれているキーを取得
		String message = i.getStringExtra("message");
		String payload = i.getStringExtra("payload");
		Log.i(TAG, "message: " + message);
		Log.i(TAG, "payload: " + payload);

		// 既にインテントにメッセージがあるとき、かつオンレジューム時→ push起動である
		if (message != null && isPushLaunch == false) {
			Log.i(TAG, "Resume via Push Notification");

			CyririaUnityGCMIntentService.callPushHandler(message, payload,
					"DidLaunchFromRemoteNotification");

			// 既にインテントのデータを利用したので一旦破棄
			i.removeExtra("message");
			i.removeExtra("payload");

		} else {
			// そうでない場合は、フラグをもとに戻しておく
			isPushLaunch = false;
			Log.i(TAG, "Normal Application Resume");
		}
	}

	// ファイル選択の結果をアップロード待ちのコールバックへ渡す
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		Log.i("Java", "onActivityResult called with currentActivity = " + this);
		super.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == FILECHOOSER_RESULTCODE) {
			if (null == mUploadMessage)
				return;

			// A cancelled result or a missing intent delivers null, so the waiting callback is
			// always answered. It is then cleared so it is answered only once.
			Uri result = intent == null || resultCode != RESULT_OK ? null
					: intent.getData();
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}
	}
}
