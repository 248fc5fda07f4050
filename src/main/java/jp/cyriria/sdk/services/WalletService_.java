/*
 * Supplies one shared WalletService instance, built on first request from the application context.
 */
package jp.cyriria.sdk.services;

import android.content.Context;

import jp.cyriria.sdk.web.services.BalanceService_;
import jp.cyriria.sdk.web.services.TransactionService_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class WalletService_
        extends WalletService {

    private Context context_;
    private static WalletService_ instance_;

    private WalletService_(Context context) {
        context_ = context;
    }

    public static WalletService_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new WalletService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * Runs after construction and fills the platform, transaction and balance fields with their
     * own shared instances, so they are set before the instance is returned.
     */
    private void init_() {
        platform = Platform_.getInstance_(context_);
        transactionService = TransactionService_.getInstance_(context_);
        balanceService = BalanceService_.getInstance_(context_);
    }

}
