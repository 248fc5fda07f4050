/*
 * Holds the single LicenseService, built on the first getInstance_ call from the application
 * context and returned unchanged by every later call.
 */
package jp.cyriria.sdk.services;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LicenseService_
    extends LicenseService
{

    private Context context_;
    private static LicenseService_ instance_;

    private LicenseService_(Context context) {
        context_ = context;
    }

    public static LicenseService_ getInstance_(Context context) {
        if (instance_ == null) {
            // The notifier stays cleared for the whole of construction.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new LicenseService_(context.getApplicationContext());
            // init_ fills the injected fields before the notifier is restored and the instance
            // returned.
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * The root context is set first; the web view service comes from its shared instance.
     */
    private void init_() {
        context = context_;
        webViewService = WebViewService_.getInstance_(context_);
    }

}
