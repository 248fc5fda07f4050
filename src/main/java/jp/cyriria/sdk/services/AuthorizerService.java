/*
 * Runs sign-in and account flows and reports each outcome through handlers supplied by the caller.
 * Device sign-in calls authService directly and creates a new device user when the lookup fails
 * with code 10100. The account, Facebook, Twitter, mail address and settings flows open a web view
 * at a URL built by setUrl. Each flow stores its handler in its own field and its kind in
 * currentAuthType; onSuccess, onCancel and onFailure then dispatch on currentAuthType to the
 * stored handler. After a successful web login, onSuccess re-runs device sign-in with the stored
 * handler, and every session obtained is saved through platform.setSession.
 */
package jp.cyriria.sdk.services;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.Session;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.models.internal.WebViewIdentifier;
import jp.cyriria.sdk.services.interfaces.IAuthorizerService;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;
import jp.cyriria.sdk.web.services.AuthService;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.json.JSONObject;

/**
 * One shared instance holds the flow state below, so a flow started before an earlier one
 * completes replaces currentAuthType, and the last-started flow decides where the callbacks go.
 */
@EBean(scope = EBean.Scope.Singleton)
public class AuthorizerService implements IAuthorizerService
{
    @RootContext
    protected Context context;

    /* Web Services */
    @Bean
    protected AuthService authService;

    @Bean
    protected jp.cyriria.sdk.web.services.TermsService termsService;

    /* Static variables */
    private static final String TAG = "Authorizer";

    /* System variables */
    @Bean(Platform.class)
    Platform platform;

    @Bean
    WebViewService webViewService;

    /**
     * True from the start of a web-view flow until onSuccess, onCancel or onFailure runs.
     */
    public boolean authorizingByWebView  = false;

    /**
     * Language of the last sign-in call, reused when onSuccess re-runs authorizeWithDevice.
     */
    private String language = "";

    /**
     * Set only by the Facebook, Twitter and mail address logins, and passed back into
     * authorizeWithDevice by onSuccess.
     */
    public Activity currentActivity;

    // 10000: device, 10001: account, 10002: setting, 10003: mail address, 10004: Facebook, 10005: Twitter
    public int currentAuthType;

    /**
     * Each handler field holds the handler from the most recent call of its flow and is read by
     * the dispatch methods at the end of the class.
     */
    public IAuthorizerService.SettingHandler settingHandler;
    public IAuthorizerService.AuthorizeHandler authorizeWithDeviceHandler;
    public IAuthorizerService.AuthorizeHandler authorizeWithAccountHandler;
    public IAuthorizerService.AuthorizeHandler loginByFacebookHandler;
    public IAuthorizerService.AuthorizeHandler loginByTwitterHandler;
    public IAuthorizerService.AuthorizeHandler loginByMailAddressHandler;

    /**
     * Fetches the session for this device's credential; the activity argument is not used on this
     * path.
     */
    @Override
    public void authorizeWithDevice(final String lang, final Activity activity, final IAuthorizerService.AuthorizeHandler handler)
    {
        Log.i(TAG, "authorizeWithDevice");

        // System Language
        language = lang;
        platform.setLanguage(lang);

        // シリアル番号が取得できていなかったらudidを取得する
        if (platform.getCredential().simSerialNumber == null) {
            platform.loadUdid();
        }

        // Inside the anonymous handler a bare onSuccess() would call the handler's own method, so
        // the outer instance is captured to reach AuthorizerService.onSuccess.
        final AuthorizerService service = this;
        authService.get(platform.getCredential(), lang, platform.getStore(), platform.getCountry(), new ModelHttpResponseHandler<Session>() {
            @Override
            public void onSuccess(Session model) {
                Log.i(TAG, "authorizeWithDevice is successful");
                platform.setSession(model);
                // The handler and type are recorded only on success. The dispatcher then takes the
                // AUTH_DEVICE case and calls handler.onAuthorized with the session just stored;
                // this also overwrites any type left by a web-view flow.
                authorizeWithDeviceHandler = handler;
                currentAuthType = WebViewIdentifier.AUTH_DEVICE;
                service.onSuccess();
            }

            @Override
            public void onFailure(SYError error) {
                Log.i(TAG, "authorizeWithDevice has failed");
                Log.i(TAG, "Do authorizeWithNewDevice");
                // Only error code 10100 leads to authService.create with the same credential,
                // language, store and country; any other code goes straight to handler.onFailure.
                if (error.getCode() == 10100) {
                    authService.create(platform.getCredential(), lang, platform.getStore(), platform.getCountry(), new ModelHttpResponseHandler<Session>() {
                        @Override
                        public void onSuccess(Session model) {

                            Log.i(TAG, "authorizeWithNewDevice is successful");
                            platform.setSession(model);
                            authorizeWithDeviceHandler = handler;
                            currentAuthType = WebViewIdentifier.AUTH_DEVICE;
                            service.onSuccess();
                        }

                        @Override
                        public void onFailure(SYError error) {
                            Log.i(TAG, "authorizeWithNewDevice has failed");
                            // Failure of the create call is reported directly, without going
                            // through the dispatch methods.
                            handler.onFailure(error);
                        }
                    });
                }
                else {
                    handler.onFailure(error);
                }
            }
        });
    }

    /**
     * Sends no request itself: it records the handler and type and opens the login page. onSuccess
     * with AUTH_ACCOUNT then runs authorizeWithDevice with this handler.
     */
    @Override
    public void authorizeWithAccount(final String lang, final Activity activity, final IAuthorizerService.AuthorizeHandler handler) {
        Log.i(TAG, "authorizeWithAccount");

        language = lang;
        platform.setLanguage(lang);

        authorizeWithAccountHandler = handler;
        currentAuthType = WebViewIdentifier.AUTH_ACCOUNT;
        authorizingByWebView = true;

        // webviewを立ち上げる
        String return_url  = "enishsdk://usersloginaction";
        // Example: base B becomes B/users/login?app_id=…&uiid=…&…&country=…&return_url= followed
        // by the return URL above, because setUrl starts the query with ? and the return URL
        // follows with &.
        String login_url = platform.getBaseUrl() + "/users/login";

        // setLanguage above must run first, because setUrl takes lang from platform.getLanguage.
        login_url = setUrl(login_url);

        login_url += ("&" + "return_url=" + return_url);
        webViewService.open(currentAuthType, login_url, new int[]{2, 5});
    }

    /**
     * Posts code and password with exclusive set to false. The result goes straight to the
     * handler, so currentAuthType and the handler fields stay unchanged.
     */
    @Override
    public void authorizeWithCode(final Activity activity, String code, String password, final String lang, final IAuthorizerService.AuthorizeHandler handler) {
        Log.i(TAG, "authorizeWithCode");

        language = lang;
        platform.setLanguage(lang);

        authService.post(platform.getCredential(), code, password,false, lang, platform.getStore(), platform.getCountry(), new ModelHttpResponseHandler<Session>() {
            @Override
            public void onSuccess(Session model) {
                Log.i(TAG, "authorizeWithCode is successful");
                platform.setSession(model);
                handler.onAuthorized(model);
            }

            @Override
            public void onFailure(SYError error) {
                Log.i(TAG, "authorizeWithCode has failed");
                handler.onFailure(error);
            }
        });
    }

    /**
     * Same as the overload above, except that the caller's exclusive flag is sent.
     */
    @Override
    public void authorizeWithCode(final Activity activity, String code, String password, boolean exclusive, final String lang, final IAuthorizerService.AuthorizeHandler handler) {
        Log.i(TAG, "authorizeWithCode");

        language = lang;
        platform.setLanguage(lang);

        authService.post(platform.getCredential(), code, password,exclusive, lang, platform.getStore(), platform.getCountry(), new ModelHttpResponseHandler<Session>() {
            @Override
            public void onSuccess(Session model) {
                Log.i(TAG, "authorizeWithCode is successful");
                platform.setSession(model);
                handler.onAuthorized(model);
            }

            @Override
            public void onFailure(SYError error) {
                Log.i(TAG, "authorizeWithCode has failed");
                handler.onFailure(error);
            }
        });
    }

    /**
     * A null or empty token fails at once with an invalid-parameters error naming accessToken, and
     * no request is sent. Otherwise closeAndCreateNewUser is called and the returned session is
     * stored before onAuthorized. Unlike the sign-in methods, the language is not changed.
     */
    @Override
    public void reset(String accessToken, Activity activity, final IAuthorizerService.AuthorizeHandler handler) {
        Log.i(TAG, "reset");

        if (accessToken == null || accessToken.isEmpty()) {
            JSONObject payload = ApplicationError.generatePayload("accessToken", "accessToken should not be null OR empty.");
            handler.onFailure(ApplicationError.invalidParametersError(payload));
        }
        else {
            authService.closeAndCreateNewUser(platform.getCredential(), accessToken, new ModelHttpResponseHandler<Session>() {
                @Override
                public void onSuccess(Session model) {
                    Log.i(TAG, "authorizeWithDevice is successful");
                    platform.setSession(model);
                    handler.onAuthorized(model);
                }

                @Override
                public void onFailure(SYError error) {
                    Log.i(TAG, "reset has failed");
                    handler.onFailure(error);
                }
            });
        }
    }

    /**
     * Records the activity, the handler and AUTH_LOGINBYFACEBOOK, then opens the Facebook login
     * page; onSuccess with this type re-runs device sign-in with this handler.
     */
    @Override
    public void loginByFacebook(final String lang, final Activity activity, final IAuthorizerService.AuthorizeHandler handler) {
        Log.i(TAG, "loginByFacebook");

        language = lang;
        platform.setLanguage(lang);

        currentActivity = activity;
        loginByFacebookHandler = handler;
        authorizingByWebView = true;
        currentAuthType = WebViewIdentifier.AUTH_LOGINBYFACEBOOK;

        // webviewを立ち上げる
        String return_url = "enishsdk://externalsloginbyaction";
        String openUrl = platform.getBaseUrl() + "/externals/loginby/facebook";

        openUrl = setUrl(openUrl);

        openUrl += ("&" + "return_url=" + return_url);
        webViewService.open(currentAuthType, openUrl, new int[]{2, 5});
    }

    /**
     * Twitterでログインします。
     */
    @Override
    public void loginByTwitter(final String lang, final Activity activity, final IAuthorizerService.AuthorizeHandler handler) {
        // Same steps as loginByFacebook, with the Twitter path and AUTH_LOGINBYTWITTER.
        Log.i(TAG, "loginByTwitter");

        language = lang;
        platform.setLanguage(lang);

        currentActivity = activity;
        loginByTwitterHandler = handler;
        authorizingByWebView = true;
        currentAuthType = WebViewIdentifier.AUTH_LOGINBYTWITTER;

        // webviewを立ち上げる
        String return_url = "enishsdk://externalsloginbyaction";
        String openUrl = platform.getBaseUrl() + "/externals/loginby/twitter";

        openUrl = setUrl(openUrl);

        openUrl += ("&" + "return_url=" + return_url);
        webViewService.open(currentAuthType, openUrl, new int[]{2, 5});
    }

    /**
     * メールアドレスでログインします。
     */
    @Override
    public void loginByMailAddress(final String lang, final Activity activity, final IAuthorizerService.AuthorizeHandler handler) {
        Log.i(TAG, "loginByTwitter");

        language = lang;
        platform.setLanguage(lang);

        currentActivity = activity;

        loginByMailAddressHandler = handler;
        authorizingByWebView = true;
        currentAuthType = WebViewIdentifier.AUTH_LOGINBYMAILADDRESS;

        // webviewを立ち上げる
        String return_url = "enishsdk://userloginbymailaddressaction";
        // The mail address login uses its own page and return URL, while the Facebook and Twitter
        // logins share one return URL.
        String openUrl = platform.getBaseUrl() + "/users/enishlogin";

        openUrl = setUrl(openUrl);

        openUrl += ("&" + "return_url=" + return_url);
        webViewService.open(currentAuthType, openUrl, new int[]{2, 5});
    }

    /**
     * Appends the common query to url starting with ?, so url must not already carry a query.
     * Values are concatenated as they are, and the udid pair is added only when a SIM serial
     * number is known, trimmed of surrounding spaces.
     */
    private String setUrl(String url) {
        String openUrl = url;

        openUrl += ("?app_id=" + platform.getApplicationId());
        openUrl += ("&" + "uiid=" + platform.getCredential().uiid);

        if (platform.getCredential().simSerialNumber != null) {
            openUrl += ("&" + "udid=" + platform.getCredential().simSerialNumber.trim());
            openUrl += ("&" + "udid_type=" + ("udid-sim_serial_number").trim());
        }
        openUrl += ("&" + "device_model=" + Build.MODEL);
        openUrl += ("&" + "device_version=" + Build.VERSION.RELEASE);
        openUrl += ("&" + "platform=" + "android");
        // store, lang and country are read from the platform at call time, so the language the
        // caller set just before is the one sent.
        openUrl += ("&" + "store=" + platform.getStore());
        openUrl += ("&" + "lang=" + platform.getLanguage());
        openUrl += ("&" + "country=" + platform.getCountry());

        return openUrl;
    }

    /**
     * Opens the settings page. Unlike the login flows, the return URL uses the platform's custom
     * URL scheme and the session id is appended after it. The language is not reset, so the last
     * one stored on the platform is sent.
     */
    @Override
    public void accountSetting(final Activity activity, final IAuthorizerService.SettingHandler handler) {
        Log.i(TAG, "setting");

        settingHandler = handler;
        currentAuthType = WebViewIdentifier.AUTH_SETTING;
        authorizingByWebView = true;

        // webviewを立ち上げる
        String return_url = platform.getCustomUrlScheme() + "usersettingsaction";
        String settingsUrl = platform.getBaseUrl() + "/users/settings";

        settingsUrl = setUrl(settingsUrl);

        settingsUrl += ("&" + "return_url=" + return_url);
        settingsUrl += ("&" + "session_id=" + platform.getSessionId());

        webViewService.open(currentAuthType, settingsUrl, new int[]{2, 5});
    }

    /**
     * True only when the platform's session id is non-null and non-empty.
     */
    public boolean isLogined()
    {
        if (platform.getSessionId() != null && platform.getSessionId().length() > 0)
            return true;
        return false;
    }

    /**
     * Returns true in every case.
     */
    public boolean isUpgraded() {
        return true;
    }


    /**
     * Success dispatch, traced for a Twitter login: currentAuthType is AUTH_LOGINBYTWITTER, so
     * authorizeWithDevice runs with loginByTwitterHandler. When its request succeeds it sets
     * authorizeWithDeviceHandler to that handler and the type to AUTH_DEVICE, then calls this
     * method again. This time it reaches the AUTH_DEVICE case and calls onAuthorized with the
     * session.
     */
    public void onSuccess()
    {
        authorizingByWebView = false;

        switch(currentAuthType) {
            case WebViewIdentifier.AUTH_DEVICE:
                authorizeWithDeviceHandler.onAuthorized(platform.getSession());
                break;

            case WebViewIdentifier.AUTH_ACCOUNT:
                authorizeWithDevice(language, currentActivity, authorizeWithAccountHandler);
                break;

            case WebViewIdentifier.AUTH_SETTING:
                // Settings success carries no session.
                settingHandler.onSuccess();
                break;

            case WebViewIdentifier.AUTH_LOGINBYMAILADDRESS:
                authorizeWithDevice(language, currentActivity, loginByMailAddressHandler);
                break;

            case WebViewIdentifier.AUTH_LOGINBYFACEBOOK:
                authorizeWithDevice(language, currentActivity, loginByFacebookHandler);
                break;

            case WebViewIdentifier.AUTH_LOGINBYTWITTER:
                authorizeWithDevice(language, currentActivity, loginByTwitterHandler);
                break;

            // A type that matches no case calls no handler.
            default:
                break;
        }
    }

    /**
     * Clears the web-view flag, then reports a canceled error to the handler stored for
     * currentAuthType.
     */
    public void onCancel()
    {
        authorizingByWebView = false;
        switch(currentAuthType)
        {
            case WebViewIdentifier.AUTH_DEVICE:
                authorizeWithDeviceHandler.onFailure(ApplicationError.canceledError());
                break;

            case WebViewIdentifier.AUTH_ACCOUNT:
                authorizeWithAccountHandler.onFailure(ApplicationError.canceledError());
                break;

            case WebViewIdentifier.AUTH_SETTING:
                settingHandler.onFailure(ApplicationError.canceledError());
                break;

            case WebViewIdentifier.AUTH_LOGINBYMAILADDRESS:
                loginByMailAddressHandler.onFailure(ApplicationError.canceledError());
                break;

            case WebViewIdentifier.AUTH_LOGINBYFACEBOOK:
                loginByFacebookHandler.onFailure(ApplicationError.canceledError());
                break;

            case WebViewIdentifier.AUTH_LOGINBYTWITTER:
                loginByTwitterHandler.onFailure(ApplicationError.canceledError());
                break;

            default:
                break;
        }
    }

    /**
     * Passes the error unchanged to the handler stored for currentAuthType. Device sign-in
     * failures do not come through here, because authorizeWithDevice reports them to its handler
     * directly.
     */
    public void onFailure(SYError error)
    {
        authorizingByWebView = false;
        switch(currentAuthType)
        {
            case WebViewIdentifier.AUTH_DEVICE:
                authorizeWithDeviceHandler.onFailure(error);
                break;

            case WebViewIdentifier.AUTH_ACCOUNT:
                authorizeWithAccountHandler.onFailure(error);
                break;

            case WebViewIdentifier.AUTH_SETTING:
                settingHandler.onFailure(error);
                break;

            case WebViewIdentifier.AUTH_LOGINBYMAILADDRESS:
                loginByMailAddressHandler.onFailure(error);
                break;

            case WebViewIdentifier.AUTH_LOGINBYFACEBOOK:
                loginByFacebookHandler.onFailure(error);
                break;

            case WebViewIdentifier.AUTH_LOGINBYTWITTER:
                loginByTwitterHandler.onFailure(error);
                break;

            default:
                break;
        }
    }
}
