/*
 * Declares only callbacks: PostHandler for a post's outcome, and ConnectHandler for connecting,
 * which can also be canceled.
 */
package jp.cyriria.sdk.services.interfaces;

import jp.cyriria.sdk.models.SYError;

public interface ISNSService {

    interface PostHandler {
        void onPost();

        void onFailure(SYError error);
    }

    interface ConnectHandler {
        void onConnected();

        void onCancel();

        void onFailure(SYError error);
    }
}
