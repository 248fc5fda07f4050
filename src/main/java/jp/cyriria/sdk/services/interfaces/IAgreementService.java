package jp.cyriria.sdk.services.interfaces;

import jp.cyriria.sdk.models.SYError;

public interface IAgreementService {

    /**
     * Told when the agreement document view is closed.
     */
    interface AgreementHandler {
        void onClose();

        void onFailure(SYError error);
    }
}
