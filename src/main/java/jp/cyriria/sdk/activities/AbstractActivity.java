package jp.cyriria.sdk.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import jp.cyriria.sdk.application.AbstractApplication;

/**
 * Base activity that reports pause and resume to AbstractApplication so it can tell when the app
 * goes to or returns from the background. A move to another activity of this package does not
 * count as leaving the app.
 */
public class AbstractActivity extends Activity implements IAbstractActivity {

	// Did our activity resume after the first activity started?
	private boolean hasStarted= false;
	// set when an activity of this package was started from here
	private boolean mAbstractActivityOpened = false;



	protected List<OnActivityResultListener> onActivityResultListenerList = new ArrayList<OnActivityResultListener>();

	@Override
	public void onPause() {
		super.onPause();

		// A finishing activity, or one recreated for a configuration change, does not report its pause.
		if(!isFinishing() && !isChangingConfigurations()) {
			if(getApplication() instanceof AbstractApplication) {
				((AbstractApplication)getApplication()).onActivityPause(this);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The first resume after creation is not reported. Only a resume that follows a pause
		// counts as the app coming back.
		if(hasStarted) {
			if(getApplication() instanceof AbstractApplication) {
				((AbstractApplication)getApplication()).onActivityResume(this);

				// Reset so that the next pause counts as leaving the app, unless another
				// in-package start happens first.
				mAbstractActivityOpened = false;
			}
		} else {
			hasStarted = true;
		}


		// Set on every resume, including the first one, so the static field tracks the latest
		// resumed activity.
		if(getApplication() instanceof AbstractApplication) {
			AbstractApplication.currentActivity = this;
		}

	}

	@Override
	public void startActivity(Intent intent) {
		checkIfAbstractActivity(intent);
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		checkIfAbstractActivity(intent);
		super.startActivityForResult(intent, requestCode);
	}

	private void checkIfAbstractActivity(Intent intent) {
		ComponentName cn = intent.getComponent();
		// Reset on every start. An intent with no component, or one naming another package, leaves
		// the flag false, so the following pause is reported as going to the background.
		mAbstractActivityOpened = false;
		if(cn != null) {
			if(cn.getPackageName() != null && cn.getPackageName().equals(this.getPackageName()))
				mAbstractActivityOpened = true;
		}
	}

	/* (non-Javadoc)
	 * @see jp.cyriria.sdk.activities.IAbstractActivity#isAbstractActivityOpened()
	 */
	@Override
	public boolean isAbstractActivityOpened() {
		return mAbstractActivityOpened;
	}

	public boolean isApplicationInBackground() {
		// Unlike the other calls here, this one casts without an instanceof check.
		return ((AbstractApplication)getApplication()).isApplicationInBackground();
	}



	// register OnActivityResultListener
	@Override
	public void addActivityResultListener(OnActivityResultListener listener) {
		onActivityResultListenerList.add(listener);
	}
	// remove OnActivityResultListener
	@Override
	public void removeActivityResultListener(OnActivityResultListener listener) {
		onActivityResultListenerList.remove(listener);
	}

	// dispatch onActivityResult to onActivityResultListener
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Listeners run in registration order, over a copy, so a listener may remove itself.
		for (OnActivityResultListener onActivityResultListener : new ArrayList<OnActivityResultListener>(onActivityResultListenerList)) {
			onActivityResultListener.onActivityResult(requestCode, resultCode, data);
		}
	}

}
