/*
 * Lazily makes the single AuthService instance and gives it the shared HttpClient_ as its client.
 * The application context is kept instead of the passed one, and the current OnViewChangedNotifier
 * is cleared during construction, then restored.
 */
package jp.cyriria.sdk.web.services;

import android.content.Context;

import jp.cyriria.sdk.web.HttpClient_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AuthService_
    extends AuthService
{

    private Context context_;
    private static AuthService_ instance_;

    private AuthService_(Context context) {
        context_ = context;
    }

    public static AuthService_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new AuthService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        client = HttpClient_.getInstance_(context_);
    }

}
