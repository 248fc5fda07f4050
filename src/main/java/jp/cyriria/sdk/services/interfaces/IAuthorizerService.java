/*
 * Contract for starting login flows from an Activity: by device, by account, by a code with a
 * password, by Facebook, Twitter or mail address, or by a reset with an access token. Each login
 * flow reports its outcome to an AuthorizeHandler, while accountSetting reports to a
 * SettingHandler.
 */
package jp.cyriria.sdk.services.interfaces;

import android.app.Activity;

import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.Session;

public interface IAuthorizerService {

    /**
     * Result of a login flow: the session on success, a canceled error or the server's error
     * otherwise.
     */
    interface AuthorizeHandler {
        void onAuthorized(Session session);

        void onCancel();

        void onFailure(SYError error);
    }

    /**
     * Outcome of accountSetting: onSuccess, onCancel, or onFailure with the error.
     */
    interface SettingHandler {
        void onSuccess();

        void onCancel();

        void onFailure(SYError error);
    }

    void authorizeWithDevice(String lang, Activity activity, AuthorizeHandler handler);

    void authorizeWithAccount(String lang, Activity activity, AuthorizeHandler handler);

    void authorizeWithCode(Activity activity, String code, String password, String lang, AuthorizeHandler handler);

    void authorizeWithCode(Activity activity, String code, String password, boolean exclusive, String lang, AuthorizeHandler handler);

    void reset(String accessToken, Activity activity, AuthorizeHandler handler);

    void loginByFacebook(String lang, Activity activity, AuthorizeHandler handler);

    void loginByTwitter(String lang, Activity activity, AuthorizeHandler handler);

    void loginByMailAddress(String lang, Activity activity, AuthorizeHandler handler);

    void accountSetting(Activity activity, SettingHandler handler);
}
