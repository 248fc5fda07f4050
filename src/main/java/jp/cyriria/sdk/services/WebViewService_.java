/*
 * Lazily creates the single WebViewService instance, bound to the application context, and sets
 * its inherited context field before handing it out.
 */
package jp.cyriria.sdk.services;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class WebViewService_
    extends WebViewService
{

    private Context context_;
    private static WebViewService_ instance_;

    private WebViewService_(Context context) {
        context_ = context;
    }

    /**
     * Creates one shared instance on first call, holding the application context rather than the
     * caller's context.
     */
    public static WebViewService_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current notifier is cleared while the bean is built and is put back afterwards,
            // so init_ runs with no view-change notifier in place.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new WebViewService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // The inherited context gets the application context that the constructor stored.
        context = context_;
    }

}
