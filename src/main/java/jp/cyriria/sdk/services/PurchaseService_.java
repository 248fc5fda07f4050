/*
 * Generated singleton subclass of PurchaseService. It creates the one instance lazily on the first
 * getInstance_ call, bound to the application context, and fills platform and googlePlay from
 * their own singletons. The view notifier is cleared during construction and restored afterwards.
 */
package jp.cyriria.sdk.services;

import android.content.Context;

import jp.cyriria.sdk.services.purchase.GooglePlay_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PurchaseService_
    extends PurchaseService
{

    private static PurchaseService_ instance_;
    private Context context_;

    private PurchaseService_(Context context) {
        context_ = context;
    }

    /**
     * Not synchronized; the context from the first call decides the application context kept for
     * all later calls.
     */
    public static PurchaseService_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new PurchaseService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * Must run before any inherited method, since each of them reads platform and most read
     * googlePlay.
     */
    private void init_() {
        platform = Platform_.getInstance_(context_);
        googlePlay = GooglePlay_.getInstance_(context_);
    }

}
