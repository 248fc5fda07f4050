/*
 * Holds no state of its own; each of its seven methods passes its arguments on unchanged and
 * returns the core's result.
 */
package jp.cyriria.sdk.services;

import java.util.HashMap;

import jp.cyriria.sdk.services.interfaces.IActionLogService;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

/**
 * Public face of the action log; every call goes to ActionLogCoreService.
 */
@EBean(scope = EBean.Scope.Singleton)
public class ActionLogService implements IActionLogService {

    /**
     * Filled only by ActionLogService_.init_; an instance made another way keeps it null.
     */
    @Bean
    ActionLogCoreService actionLogCoreService;

    @Override
    public void logBoot() {
        actionLogCoreService.logBoot();
    }

    @Override
    public void logEvent(String eventName, HashMap<String, String> logData) {
        actionLogCoreService.logEvent(eventName, logData);
    }

    @Override
    public void logTap(String screenName, String tapName) {
        actionLogCoreService.logTap(screenName, tapName);
    }

    @Override
    public void startSession() {
        actionLogCoreService.startSession();
    }

    @Override
    public void endSession() {
        actionLogCoreService.endSession();
    }

    @Override
    public void setUserId(String userId) {
        // The core keeps the id in preferences, and null removes it.
        actionLogCoreService.setUserId(userId);
    }

    @Override
    public SendableStatus sendable() {
        // The answer is AWSKinesis.getStatus(), passed through the core.
        return actionLogCoreService.sendable();
    }
}
