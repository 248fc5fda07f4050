package jp.cyriria.sdk.services.interfaces;

public interface ICommunityService {

    /**
     * Told when the community view is closed by the user.
     */
    interface OpenHandler {
        void onClose();
    }

    void open(OpenHandler handler);

    void close();
}
