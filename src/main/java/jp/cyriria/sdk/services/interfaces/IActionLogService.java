package jp.cyriria.sdk.services.interfaces;

import java.util.HashMap;

public interface IActionLogService {
    /**
     * The status values AWSKinesis.getStatus reports: UNKNOWN before any send ends, then YES or NO
     * depending on how the last send ended.
     */
    enum SendableStatus {
        UNKNOWN,
        YES,
        NO
    }

    void logBoot();

    void logEvent(String eventName, HashMap<String, String> logData);

    void logTap(String screenName, String tapName);

    void startSession();

    void endSession();

    void setUserId(String userId);

    SendableStatus sendable();
}
