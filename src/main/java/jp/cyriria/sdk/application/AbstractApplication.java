/*
 * Tracks whether the app is in the foreground from the pause and resume reports that
 * AbstractActivity sends, and sends the batched action log on a timer while it is. onCreate starts
 * a Timer that calls sendLumpActionLog every 60 seconds and registers one lifecycle callback.
 * Going to the background cancels the timer; coming back sends once at once and starts a new
 * timer. mInBackground is written from activity lifecycle calls on the main thread and read on the
 * Timer's own thread.
 */
package jp.cyriria.sdk.application;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jp.cyriria.sdk.activities.IAbstractActivity;
import jp.cyriria.sdk.services.ActionLogCoreService;
import jp.cyriria.sdk.services.ActionLogCoreService_;

public class AbstractApplication extends Application {
	private static String TAG = "AbstractApplication";
	/**
	 * 60*1000 = 60000 ms serves as both the first delay and the period, so the first timed send
	 * comes a minute after launch or after a resume.
	 */
	private static int TIMER_PERIOD = 60*1000; //60秒間隔で送信する。

	/**
	 * Set in onCreate; getAppContext returns null before that.
	 */
	public static Context context;
	private Timer actionLogTimer;


	private ArrayList<ApplicationLifecycleCallbacks> mListeners;
	/**
	 * Set by AbstractActivity.onResume; null until some activity has resumed.
	 */
	public static IAbstractActivity currentActivity;

	public static interface ApplicationLifecycleCallbacks {
		public void onApplicationResume();
		public void onApplicationPause();
	}

	private boolean mInBackground = false;

	/**
	 * The list is created on the first add; onCreate always adds one callback, so after onCreate
	 * pause and resume reports reach the callbacks.
	 */
	public void addApplicationLifecycleCallbacks(ApplicationLifecycleCallbacks listener) {
		if(mListeners == null)
			mListeners = new ArrayList<ApplicationLifecycleCallbacks>();
		mListeners.add(listener);
	}

	public void removeApplicationLifecycleCallbacks(ApplicationLifecycleCallbacks listener) {
		if(mListeners != null) {
			mListeners.remove(listener);
		}
	}


    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();

        // load the AsyncTask class early
        try {
            // A failure to load the class is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {}

		launchTimer();
        // The app starts out in the foreground, so timer ticks send from launch on.
        mInBackground = false;

        ApplicationLifecycleCallbacks lifecycleCallbacks = new ApplicationLifecycleCallbacks() {
			public void onApplicationPause() {
				Log.v(TAG, "You just went into the background");
				//バックグランドに入ったので、Timerをキャンセルする required.
				stopTimer();

			}

			public void onApplicationResume() {
				Log.v(TAG, " You just came from the background");

				//バッググランドから戻ったので、ログ送信する required.
				ActionLogCoreService cs = ActionLogCoreService_.getInstance_(AbstractApplication.this);
				cs.isSending = false;			//送信中flagを解除する
				cs.sendLumpActionLog();

				//Timer起動する, required. Timer起動すると、またTIMER_PERIOD時間後に一回ログ送信される。
				launchTimer();
			}
        };
        addApplicationLifecycleCallbacks(lifecycleCallbacks);
        Log.v(TAG, "onCreate ::: add Application Lifecycle Callbacks");
    }

    /**
     *
     * initialize and launch the Timer to send action log by every TIMER_PERIOD
     */
    private void launchTimer() {
		actionLogTimer = new Timer();
		actionLogTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				// Runs on the Timer's thread, so the foreground check reads a flag that the main
				// thread changes.
				if (!isApplicationInBackground()) {

    				Log.v(TAG, "Timer schedule fire!!!");

					ActionLogCoreService cs = ActionLogCoreService_.getInstance_(AbstractApplication.this);
					cs.sendLumpActionLog();
				}
			}


		}, TIMER_PERIOD, TIMER_PERIOD);
    }

    /**
     *
     * stop the action log Timer.
     */
    private void stopTimer() {
		if(actionLogTimer != null) {
			actionLogTimer.cancel();
			actionLogTimer = null;
		}
    }

	/**
	 * A pause is skipped when the activity has just started an activity of this package, so in-app
	 * navigation does not count as leaving. The flag is set before the callbacks run, so a timer
	 * tick that fires meanwhile skips its send.
	 */
	public void onActivityPause(IAbstractActivity activity) {
		if(!activity.isAbstractActivityOpened()) {
			if(mListeners != null) {
				mInBackground = true;
				for(ApplicationLifecycleCallbacks l : mListeners) {
					l.onApplicationPause();
				}
			}
		}
	}

	/**
	 * Callbacks run before the flag is cleared; the timer they restart waits a full period, so its
	 * first tick already sees the app in the foreground.
	 */
	public void onActivityResume(IAbstractActivity activity) {
		if(!activity.isAbstractActivityOpened()) {
			if(mListeners != null) {
				for(ApplicationLifecycleCallbacks l : mListeners) {
					l.onApplicationResume();
				}
				mInBackground = false;
			}
		}
	}


	public boolean isApplicationInBackground() {
		return mInBackground;
	}

	public static Context getAppContext() {
		return AbstractApplication.context;
	}

}
