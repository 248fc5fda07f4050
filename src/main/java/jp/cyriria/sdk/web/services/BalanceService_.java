/*
 * Lazily makes the single BalanceService instance, keeping the application context and clearing
 * the current OnViewChangedNotifier while building it. Its init_ is empty because BalanceService
 * has no client field to fill.
 */
package jp.cyriria.sdk.web.services;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BalanceService_
    extends BalanceService
{

    private Context context_;
    private static BalanceService_ instance_;

    private BalanceService_(Context context) {
        context_ = context;
    }

    public static BalanceService_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new BalanceService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

}
