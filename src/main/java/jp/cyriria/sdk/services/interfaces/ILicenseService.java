/*
 * Contract for reading the license texts and showing them, with the view's close or failure
 * reported to a LicenseHandler.
 */
package jp.cyriria.sdk.services.interfaces;

import java.util.HashMap;

import jp.cyriria.sdk.models.SYError;

public interface ILicenseService {

    interface LicenseHandler {
        void onClose();

        void onFailure(SYError error);
    }

    /**
     * License texts keyed by library name.
     */
    HashMap<String, String> getLicenses();

    void showLicenses(LicenseHandler handler);
}
