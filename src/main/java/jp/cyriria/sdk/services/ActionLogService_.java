/*
 * Lazily makes the single ActionLogService and wires the shared core singleton into it.
 */
package jp.cyriria.sdk.services;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ActionLogService_
    extends ActionLogService
{

    private Context context_;
    private static ActionLogService_ instance_;

    private ActionLogService_(Context context) {
        context_ = context;
    }

    /**
     * Creates one shared instance on first call, holding the application context rather than the
     * caller's context.
     */
    public static ActionLogService_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new ActionLogService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * Runs once, just after construction and before the instance is first returned.
     */
    private void init_() {
        // The first call here creates the core, which opens its SQLite store in init.
        actionLogCoreService = ActionLogCoreService_.getInstance_(context_);
    }

}
