/*
 * Lets code outside an activity ask whether the activity has just started another activity of its
 * own package, and register listeners that receive its onActivityResult calls; AbstractActivity
 * implements it.
 */
package jp.cyriria.sdk.activities;

import android.content.Intent;

public interface IAbstractActivity {
	boolean isAbstractActivityOpened();
	// register OnActivityResultListener
	void addActivityResultListener(OnActivityResultListener listener);
	// remove OnActivityResultListener
	void removeActivityResultListener(OnActivityResultListener listener);

	public static interface OnActivityResultListener {
		public void onActivityResult(int requestCode, int resultCode, Intent data);
	}
}
