package jp.cyriria.sdk.js;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Holder of the IndicatorJs singleton. The class name matters: WebViewDialog turns "IndicatorJs_" into the
 * page name "IndicatorService".
 */
public final class IndicatorJs_
        extends IndicatorJs {

    private Context context_;
    private static IndicatorJs_ instance_;

    private IndicatorJs_(Context context) {
        context_ = context;
    }

    /**
     * The first call creates the instance on the application context. Later calls return it and
     * ignore their argument.
     */
    public static IndicatorJs_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new IndicatorJs_(context.getApplicationContext());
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
