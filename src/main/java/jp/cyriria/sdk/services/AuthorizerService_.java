/*
 * Lazily builds the single AuthorizerService subclass instance on the application context and
 * injects its context, terms, auth, platform and web-view dependencies from their own singleton
 * getters. The static field keeps that instance for every later call, whatever context is passed.
 */
package jp.cyriria.sdk.services;

import android.content.Context;

import jp.cyriria.sdk.web.services.AuthService_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AuthorizerService_
    extends AuthorizerService
{

    private static AuthorizerService_ instance_;
    private Context context_;

    private AuthorizerService_(Context context) {
        context_ = context;
    }

    public static AuthorizerService_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new AuthorizerService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * Runs before getInstance_ returns the new instance, since the AuthorizerService flows
     * dereference these fields.
     */
    private void init_() {
        context = context_;
        termsService = jp.cyriria.sdk.web.services.TermsService_.getInstance_(context_);
        authService = AuthService_.getInstance_(context_);
        platform = Platform_.getInstance_(context_);
        webViewService = WebViewService_.getInstance_(context_);
    }

}
