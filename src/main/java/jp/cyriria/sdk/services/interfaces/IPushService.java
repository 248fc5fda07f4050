/*
 * Declares push registration, which reports a token or an error, and local notifications scheduled
 * a number of seconds ahead with an optional sound.
 */
package jp.cyriria.sdk.services.interfaces;

import jp.cyriria.sdk.models.PushToken;
import jp.cyriria.sdk.models.SYError;

public interface IPushService {

    interface RegisterHandler {
        void onRegister(PushToken pushToken);
        void onFailure(SYError error);
    }

    void register(RegisterHandler registerHandler);

    /**
     * The requestCode passed here is the key for cancelLocalNotification.
     */
    void scheduleLocalNotification(String message, int alarmSeconds, String soundFileName, int requestCode);

    void cancelLocalNotification(int notificationId);

}
