/*
 * Lazily creates one shared AgreementService subclass instance bound to the application context.
 * It then fills the inherited context, platform, web agreement service and web-view service fields
 * from their own singleton getters before returning it.
 */
package jp.cyriria.sdk.services;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AgreementService_
    extends AgreementService
{

    private static AgreementService_ instance_;
    private Context context_;

    private AgreementService_(Context context) {
        context_ = context;
    }

    public static AgreementService_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is set to null while the instance is built, and the
            // previous one is restored afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new AgreementService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        context = context_;
        platform = Platform_.getInstance_(context_);
        agreementService = jp.cyriria.sdk.web.services.AgreementService_.getInstance_(context_);
        webViewService = WebViewService_.getInstance_(context_);
    }

}
