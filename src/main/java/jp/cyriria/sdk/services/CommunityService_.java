/*
 * Holds the single CommunityService, created on the first getInstance_ call from the application
 * context. Its platform and web view service are taken from those beans' shared instances.
 */
package jp.cyriria.sdk.services;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CommunityService_
    extends CommunityService
{

    private Context context_;
    private static CommunityService_ instance_;

    private CommunityService_(Context context) {
        context_ = context;
    }

    public static CommunityService_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view notifier in place is swapped out for the build and restored right after.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new CommunityService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        platform = Platform_.getInstance_(context_);
        webViewService = WebViewService_.getInstance_(context_);
    }

}
