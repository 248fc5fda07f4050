/*
 * Supplies one shared TermsService instance, built on first request from the application context
 * and wired to the web view, platform and web-layer terms singletons.
 */
package jp.cyriria.sdk.services;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TermsService_
        extends TermsService {

    private Context context_;
    private static TermsService_ instance_;

    private TermsService_(Context context) {
        context_ = context;
    }

    public static TermsService_ getInstance_(Context context) {
        // Only the first call builds the instance; later calls ignore their context argument and
        // return the same object.
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new TermsService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        webViewService = WebViewService_.getInstance_(context_);
        platform = Platform_.getInstance_(context_);
        termService = jp.cyriria.sdk.web.services.TermsService_.getInstance_(context_);
    }

}
