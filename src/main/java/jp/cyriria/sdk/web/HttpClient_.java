/*
 * Lazily makes the single HttpClient instance, from which the service singletons take their
 * client. It keeps the application context rather than the one passed in, and it clears the
 * current OnViewChangedNotifier while building, restoring it afterwards.
 */
package jp.cyriria.sdk.web;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HttpClient_
    extends HttpClient
{

    private static HttpClient_ instance_;
    private Context context_;

    private HttpClient_(Context context) {
        context_ = context;
    }

    public static HttpClient_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new HttpClient_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

}
