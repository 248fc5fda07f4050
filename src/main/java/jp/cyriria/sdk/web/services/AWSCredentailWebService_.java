/*
 * Lazily makes the single AWSCredentailWebService instance and sets its client to the shared
 * HttpClient_. The instance keeps the application context rather than the one passed in. The
 * current OnViewChangedNotifier is cleared while the instance is built and put back afterwards.
 */
package jp.cyriria.sdk.web.services;

import android.content.Context;

import jp.cyriria.sdk.web.HttpClient_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AWSCredentailWebService_
    extends AWSCredentailWebService
{

    private Context context_;
    private static AWSCredentailWebService_ instance_;

    private AWSCredentailWebService_(Context context) {
        context_ = context;
    }

    public static AWSCredentailWebService_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new AWSCredentailWebService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        client = HttpClient_.getInstance_(context_);
    }

}
