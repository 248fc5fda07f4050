package jp.cyriria.sdk.unity.services;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.Session;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.services.AuthorizerService_;
import jp.cyriria.sdk.services.Platform_;
import jp.cyriria.sdk.services.interfaces.IAuthorizerService;

/**
 * Unity bridge for sign-in flows. Every success ends in didAuthorize. A cancel is reported through
 * didFail with canceledError, so Unity sees it as a failure.
 */
public class AuthorizationService extends Service {
    private static final String HANDLER = "AuthorizationHandler";


    /**
     * デバイス認証
     */
    public static void authorizeWithDevice(final String lang) {

        // Device authorization, reset and code transfer run through callInThread. The account,
        // Facebook, Twitter and mail logins run through callInUiThread.
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                final AuthorizerService_ service = AuthorizerService_.getInstance_(activity);

                service.authorizeWithDevice(lang, activity, new IAuthorizerService.AuthorizeHandler() {

                    @Override
                    public void onAuthorized(Session session) {
                        AuthorizationService.didAuthorize();
                    }
                    @Override
                    public void onCancel() {
                        didFail(HANDLER, ApplicationError.canceledError());
                    }
                    @Override
                    public void onFailure(SYError error) {
                        didFail(HANDLER, error);
                    }
                });
            }
        });
    }


    /**
     * 認証情報のリセット,デバイス認証の再取得
     */
    public static void reset(final String accessToken) {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                final AuthorizerService_ service = AuthorizerService_.getInstance_(activity);

                // Same handler wiring as device authorization, so a successful reset reaches Unity
                // as an ordinary "DidAuthorize".
                service.reset(accessToken, activity, new IAuthorizerService.AuthorizeHandler() {

                    @Override
                    public void onAuthorized(Session session) {
                        AuthorizationService.didAuthorize();
                    }
                    @Override
                    public void onCancel() {
                        didFail(HANDLER, ApplicationError.canceledError());
                    }
                    @Override
                    public void onFailure(SYError error) {
                        didFail(HANDLER, error);
                    }
                });
            }
        });
    }

    /**
     * 既存アカウントログイン
     */
    public static void authorizeWithAccount(final String lang) {

        callInUiThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                // This method and authorizeWithCode resolve the service from the base context
                // rather than the activity, but still pass the activity itself to the flow.
                final AuthorizerService_ service = AuthorizerService_.getInstance_(activity.getBaseContext());

                service.authorizeWithAccount(lang, activity, new IAuthorizerService.AuthorizeHandler() {

                    @Override
                    public void onAuthorized(Session session) {
                        AuthorizationService.didAuthorize();
                    }
                    @Override
                    public void onCancel() {
                        didFail(HANDLER, ApplicationError.canceledError());
                    }
                    @Override
                    public void onFailure(SYError error) {
                        didFail(HANDLER, error);
                    }
                });
            }
        });
    }

    /**
     * コード引き継ぎ
     */
    public static void authorizeWithCode(final String code, final String password, final boolean isExclusive, final String lang) {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                final AuthorizerService_ service = AuthorizerService_.getInstance_(activity.getBaseContext());

                // Here the activity comes first in the argument list, unlike the other authorize
                // calls, where it follows lang.
                service.authorizeWithCode(activity, code, password, isExclusive, lang, new IAuthorizerService.AuthorizeHandler() {

                    @Override
                    public void onAuthorized(Session session) {
                        AuthorizationService.didAuthorize();
                    }
                    @Override
                    public void onCancel() {
                        didFail(HANDLER, ApplicationError.canceledError());
                    }
                    @Override
                    public void onFailure(SYError error) {
                        didFail(HANDLER, error);
                    }
                });
            }
        });

    }

    /**
     * fbログイン
     */
    public static void loginByFacebook(final String lang) {
        callInUiThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                final AuthorizerService_ service = AuthorizerService_.getInstance_(activity);

                service.loginByFacebook(lang, activity, new IAuthorizerService.AuthorizeHandler() {

                    @Override
                    public void onAuthorized(Session session) {
                        AuthorizationService.didAuthorize();
                    }
                    @Override
                    public void onCancel() {
                        didFail(HANDLER, ApplicationError.canceledError());
                    }
                    @Override
                    public void onFailure(SYError error) {
                        didFail(HANDLER, error);
                    }
                });
            }
        });
    }

    /**
     * twitterログイン
     */
    public static void loginByTwitter(final String lang) {

        callInUiThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                final AuthorizerService_ service = AuthorizerService_.getInstance_(activity);

                service.loginByTwitter(lang, activity, new IAuthorizerService.AuthorizeHandler() {

                    @Override
                    public void onAuthorized(Session session) {
                        AuthorizationService.didAuthorize();
                    }
                    @Override
                    public void onCancel() {
                        didFail(HANDLER, ApplicationError.canceledError());
                    }
                    @Override
                    public void onFailure(SYError error) {
                        didFail(HANDLER, error);
                    }
                });
            }
        });
    }

    /**
     * mail login
     */
    public static void loginByMailAddress(final String lang) {
        callInUiThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                final AuthorizerService_ service = AuthorizerService_.getInstance_(activity);

                service.loginByMailAddress(lang, activity, new IAuthorizerService.AuthorizeHandler() {

                    @Override
                    public void onAuthorized(Session session) {
                        AuthorizationService.didAuthorize();
                    }
                    @Override
                    public void onCancel() {
                        didFail(HANDLER, ApplicationError.canceledError());
                    }
                    @Override
                    public void onFailure(SYError error) {
                        didFail(HANDLER, error);
                    }
                });
            }
        });
    }

    /**
     * アカウント設定画面表示
     */
    public static void accountSetting() {
        // The account-settings screen is the only flow here whose cancel uses didCancel instead of
        // a canceledError failure.
        callInUiThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                final AuthorizerService_ service = AuthorizerService_.getInstance_(activity);

                service.accountSetting(activity, new IAuthorizerService.SettingHandler() {

                    @Override
                    public void onSuccess() {
                        // Success carries no data, so an empty JSON object is sent as the payload.
                        UnityPlayer.UnitySendMessage(HANDLER, "DidAccountSetting", "{}");                    }
                    @Override
                    public void onCancel() {
                        didCancel(HANDLER);
                    }
                    @Override
                    public void onFailure(SYError error) {
                        didFail(HANDLER, error);
                    }
                });
            }
        });
    }

    /**
     * The Session given to onAuthorized is not used. The payload is read back from Platform and
     * sent as its toString form, so it reflects whatever session Platform holds at that moment.
     */
    private static void didAuthorize() {
        Activity activity = UnityPlayer.currentActivity;
        final Platform_ platform = Platform_.getInstance_(activity);
        UnityPlayer.UnitySendMessage(HANDLER, "DidAuthorize", platform.getSession().toString());
    }
}
