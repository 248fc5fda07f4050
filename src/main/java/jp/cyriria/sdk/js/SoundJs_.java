package jp.cyriria.sdk.js;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Holder of the SoundJs singleton. The class name matters: WebViewDialog turns "SoundJs_" into the
 * page name "SoundService".
 */
public final class SoundJs_
        extends SoundJs {

    private Context context_;
    private static SoundJs_ instance_;

    private SoundJs_(Context context) {
        context_ = context;
    }

    /**
     * The first call creates the instance on the application context. Later calls return it and
     * ignore their argument.
     */
    public static SoundJs_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new SoundJs_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * The bean has no injected fields.
     */
    private void init_() {
    }

}
