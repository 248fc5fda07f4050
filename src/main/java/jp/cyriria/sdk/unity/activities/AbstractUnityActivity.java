package jp.cyriria.sdk.unity.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import jp.cyriria.sdk.activities.IAbstractActivity;
import jp.cyriria.sdk.application.AbstractApplication;
import org.json.JSONObject;
import jp.cyriria.sdk.unity.services.ActionLogService;

import org.json.JSONException;

/**
 * Base Unity activity that reports pause and resume to an AbstractApplication and records whether
 * this app opened one of its own activities.
 */
public class AbstractUnityActivity extends UnityPlayerActivity implements IAbstractActivity {
	private boolean hasStarted = false;
	private boolean mAbstractActivityOpened = false;

    protected List<OnActivityResultListener> onActivityResultListenerList = new ArrayList<OnActivityResultListener>();

	@Override
	public void onPause() {
		super.onPause();

		// Every pause ends the action-log session and every resume starts one, so sessions follow
		// foreground time.
		ActionLogService.endSession();

		// A finishing activity, or one recreated for a configuration change, does not report its
		// pause to the application.
		if (!isFinishing() && !isChangingConfigurations()) {
			if (this.getApplication() instanceof AbstractApplication) {
				((AbstractApplication)this.getApplication()).onActivityPause(this);
			}	
		}
	}

	@Override
	public void onResume() {
		super.onResume();

        ActionLogService.startSession();

		// The first resume after creation only sets hasStarted. Later resumes notify the
		// application and clear the own-activity flag, because control is back here.
		if (hasStarted && this.getApplication() instanceof AbstractApplication) {
			((AbstractApplication)this.getApplication()).onActivityResume(this);
			mAbstractActivityOpened = false;
		} else {
			hasStarted = true;
		}

		if (this.getApplication() instanceof AbstractApplication) {
			// currentActivity is updated on every resume, including the first.
			AbstractApplication.currentActivity = this;
		}
	}

	@Override
	public void startActivity(final Intent intent) {
		// The flag is set before the activity is launched, so it is current when this activity
		// pauses.
		checkIfAbstractActivity(intent);
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(final Intent intent, final int requestCode) {
		checkIfAbstractActivity(intent);
		super.startActivityForResult(intent, requestCode);
	}

	/**
	 * Marks the launch as internal only for an explicit component in this app's package. Implicit
	 * intents, which have no component, and other packages clear the flag.
	 */
	private void checkIfAbstractActivity(final Intent intent) {
		final ComponentName component = intent.getComponent();
		mAbstractActivityOpened = false;
		if (component != null && component.getPackageName() != null && component.getPackageName().equals(this.getPackageName())) {
			mAbstractActivityOpened = true;
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only request code 256 is forwarded. Each permission is sent to Unity separately as
            // {"permission", "result"}, where result is true only when granted. grantResults must
            // be at least as long as permissions.
            case 256: {
                for (int i = 0; i < permissions.length; i++) {
                    JSONObject response = new JSONObject();
                    try {
                        response.put("permission", permissions[i]);
                        response.put("result", grantResults[i] == PackageManager.PERMISSION_GRANTED);
                        UnityPlayer.UnitySendMessage("PermissionHandler", "DidRequest", response.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

	@Override
	public boolean isAbstractActivityOpened() {
		return mAbstractActivityOpened;
	}

	/**
	 * バッググラウンド監視用
	 * @return boolean
	 */
	public boolean isApplicationInBackground() {
        // Casts without checking, so this throws ClassCastException unless the application is an
        // AbstractApplication.
        return ((AbstractApplication) getApplication()).isApplicationInBackground();
	}

    @Override
    public void addActivityResultListener(OnActivityResultListener listener) {
        onActivityResultListenerList.add(listener);
    }

    @Override
    public void removeActivityResultListener(OnActivityResultListener listener) {
        onActivityResultListenerList.remove(listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every listener receives every result, in the order it was added. The loop runs over a
        // copy, so a listener may remove itself, as the web view's file chooser does.
        for (OnActivityResultListener listener : new ArrayList<OnActivityResultListener>(onActivityResultListenerList)) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }
}
