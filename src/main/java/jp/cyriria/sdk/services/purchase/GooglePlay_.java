/*
 * Keeps one shared GooglePlay for the process. The first getInstance_ call builds it on the
 * application context, and init_ fills its context, platform, product and transaction service
 * fields from their own shared instances. Later calls return that same object and ignore the
 * context they pass.
 */
package jp.cyriria.sdk.services.purchase;

import android.content.Context;

import jp.cyriria.sdk.services.Platform_;
import jp.cyriria.sdk.web.services.ProductService_;
import jp.cyriria.sdk.web.services.TransactionService_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GooglePlay_
    extends GooglePlay
{

    private Context context_;
    private static GooglePlay_ instance_;

    private GooglePlay_(Context context) {
        context_ = context;
    }

    public static GooglePlay_ getInstance_(Context context) {
        if (instance_ == null) {
            // The active view-change notifier is set to null while the instance is built, and
            // restored afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new GooglePlay_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        context = context_;
        platform = Platform_.getInstance_(context_);
        productService = ProductService_.getInstance_(context_);
        transactionService = TransactionService_.getInstance_(context_);
    }

}
