/*
 * Holds the single SoundService. The first getInstance_ creates it on the application context, and
 * each later call returns it.
 */
package jp.cyriria.sdk.services;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SoundService_
    extends SoundService
{

    private Context context_;
    private static SoundService_ instance_;

    private SoundService_(Context context) {
        context_ = context;
    }

    public static SoundService_ getInstance_(Context context) {
        if (instance_ == null) {
            // The active view notifier is replaced by null during construction and restored
            // afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new SoundService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        // The argument of later calls is not used.
        return instance_;
    }

    /**
     * The bean has no injected fields.
     */
    private void init_() {
    }

}
