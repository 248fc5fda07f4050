/*
 * Generated singleton subclass of PushService. It creates the one instance lazily on the first
 * getInstance_ call, bound to the application context. The view notifier is cleared while
 * construction runs and restored afterwards. init_ then fills the context and the platform, HTTP
 * client, GCM and push-token collaborators, each taken from its own singleton.
 */
package jp.cyriria.sdk.services;

import android.content.Context;

import jp.cyriria.sdk.services.push.GCMService_;
import jp.cyriria.sdk.web.HttpClient_;
import jp.cyriria.sdk.web.services.PushTokensService_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PushService_
    extends PushService
{

    private Context context_;
    private static PushService_ instance_;

    private PushService_(Context context) {
        context_ = context;
    }

    /**
     * Not synchronized; the first caller's application context is kept for every later call.
     */
    public static PushService_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new PushService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * All fields are assigned before getInstance_ returns the instance, so inherited methods can
     * rely on the platform, GCM and token-service fields.
     */
    private void init_() {
        context = context_;
        platform = Platform_.getInstance_(context_);
        client = HttpClient_.getInstance_(context_);
        gcm = GCMService_.getInstance_(context_);
        pushTokensService = PushTokensService_.getInstance_(context_);
    }

}
