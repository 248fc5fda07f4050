/*
 * Keeps one shared GCMService for the process. The first getInstance_ call builds it on the
 * application context and wires its fields through init_. Later calls return that same object,
 * whatever context they pass.
 */
package jp.cyriria.sdk.services.push;

import android.content.Context;

import jp.cyriria.sdk.services.Platform_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GCMService_
    extends GCMService
{

    private Context context_;
    private static GCMService_ instance_;

    private GCMService_(Context context) {
        context_ = context;
    }

    public static GCMService_ getInstance_(Context context) {
        if (instance_ == null) {
            // The active view-change notifier is set to null during construction and put back once
            // init_ has run.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new GCMService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * The root context is set first; the platform comes from its shared instance.
     */
    private void init_() {
        context = context_;
        platform = Platform_.getInstance_(context_);
    }

}
