/*
 * Holds the single IndicatorService. The first getInstance_ creates it on the application context,
 * and later calls return that instance whatever context they pass.
 */
package jp.cyriria.sdk.services;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class IndicatorService_
    extends IndicatorService
{

    private Context context_;
    private static IndicatorService_ instance_;

    private IndicatorService_(Context context) {
        context_ = context;
    }

    public static IndicatorService_ getInstance_(Context context) {
        if (instance_ == null) {
            // No view notifier is active while the bean is built; the earlier one is restored
            // after.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new IndicatorService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * The bean has no injected fields.
     */
    private void init_() {
    }

}
