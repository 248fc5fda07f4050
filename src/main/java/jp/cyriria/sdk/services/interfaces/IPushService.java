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
     * The notificationId passed here is the key for cancelLocalNotification.
     */
    void scheduleLocalNotification(String title, int time, String message, int notificationId);

    void cancelLocalNotification(int notificationId);

}
