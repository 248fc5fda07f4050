/*
 * Creates one lazily built Platform, keeps the application context, and wires each collaborator
 * from its own getInstance_ factory. It then calls init, so the config, credential, client
 * defaults and event bus are ready before the instance is returned. The current
 * OnViewChangedNotifier is set aside during construction and restored afterwards.
 */
package jp.cyriria.sdk.services;

import android.content.Context;
import android.telephony.TelephonyManager;

import jp.cyriria.sdk.js.IndicatorJs_;
import jp.cyriria.sdk.js.SoundJs_;
import jp.cyriria.sdk.js.WebViewJs_;
import jp.cyriria.sdk.web.HttpClient_;
import jp.cyriria.sdk.web.services.AuthService_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class Platform_
    extends Platform {

    private static Platform_ instance_;

    private Context context_;

    private Platform_(Context context) {
        context_ = context;
    }

    public static Platform_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is kept rather than the caller's, so the singleton does not
            // hold on to a short-lived context such as an activity.
            instance_ = new Platform_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        }
        return instance_;
    }

    private void init_() {
        telephonyManager = ((TelephonyManager) context_.getSystemService(Context.TELEPHONY_SERVICE));
        context = context_;
        client = HttpClient_.getInstance_(context_);
        indicatorJs = IndicatorJs_.getInstance_(context_);
        indicatorService = IndicatorService_.getInstance_(context_);
        soundJs = SoundJs_.getInstance_(context_);
        authService = AuthService_.getInstance_(context_);
        soundService = SoundService_.getInstance_(context_);
        webViewService = WebViewService_.getInstance_(context_);
        webViewJs = WebViewJs_.getInstance_(context_);
        // Called last, because init and the loaders it calls use context, client and the services
        // assigned above.
        init();
    }

}
