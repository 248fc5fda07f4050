package jp.cyriria.sdk.js;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Holder of the WebViewJs singleton. The class name matters: WebViewDialog turns "WebViewJs_" into the
 * page name "WebViewService".
 */
public final class WebViewJs_
        extends WebViewJs {

    private Context context_;
    private static WebViewJs_ instance_;

    private WebViewJs_(Context context) {
        context_ = context;
    }

    /**
     * The first call creates the instance on the application context. Later calls return it and
     * ignore their argument.
     */
    public static WebViewJs_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new WebViewJs_(context.getApplicationContext());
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
