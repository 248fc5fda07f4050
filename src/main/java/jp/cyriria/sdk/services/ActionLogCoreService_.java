/*
 * Holds the single ActionLogCoreService. The first getInstance_ builds it on the application
 * context and fills its injected fields: the connectivity manager comes from the system, and the
 * platform and AWS web services come from their own shared instances. Its init runs after that.
 */
package jp.cyriria.sdk.services;

import android.content.Context;
import android.net.ConnectivityManager;

import jp.cyriria.sdk.web.services.AWSCredentailWebService_;
import jp.cyriria.sdk.web.services.AWSIdentityService_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ActionLogCoreService_
    extends ActionLogCoreService
{

    private Context context_;
    private static ActionLogCoreService_ instance_;

    private ActionLogCoreService_(Context context) {
        context_ = context;
    }

    public static ActionLogCoreService_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view notifier is set aside while the bean is built, and put back
            // afterwards whatever it was.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new ActionLogCoreService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        // Later calls return this same object and ignore their context argument.
        return instance_;
    }

    /**
     * All fields are assigned before init(), which opens the store on the context.
     */
    private void init_() {
        connectivityManager = ((ConnectivityManager) context_.getSystemService(Context.CONNECTIVITY_SERVICE));
        context = context_;
        platform = Platform_.getInstance_(context_);
        awsIdentityService = AWSIdentityService_.getInstance_(context_);
        awsCredentailWebService = AWSCredentailWebService_.getInstance_(context_);
        init();
    }

}
