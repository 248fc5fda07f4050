/*
 * Declares the core action-log calls: boot, named events with data, taps, session start and end,
 * user id, and a sendable status.
 */
package jp.cyriria.sdk.services.interfaces;

import java.util.HashMap;

public interface IActionLogCoreService {
    void logBoot();

    void logEvent(String eventName, HashMap<String, String> logData);

    void logTap(String screenName, String tapName);

    void startSession();

    void endSession();

    void setUserId(String userId);

    IActionLogService.SendableStatus sendable();
}
