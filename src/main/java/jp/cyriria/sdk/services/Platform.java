/*
 * Builds and holds the SDK's one shared platform state: the configuration read from string
 * resources, the device credential, the current login session, and the default headers and
 * parameters of the shared HTTP client. Injection fills the collaborators, then init runs
 * loadConfig, loadCredential and loadPreferences in that order, because loadPreferences reads the
 * base URL and API key that loadConfig sets and the uiid that loadCredential sets. setSession and
 * destroySession keep the session, the saved preferences and the client's session header in step.
 * One event bus, created in init, is handed to the indicator, sound and web view services so they
 * share it.
 */
package jp.cyriria.sdk.services;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

import jp.cyriria.sdk.application.AbstractApplication;
import jp.cyriria.sdk.js.IServiceJs;
import jp.cyriria.sdk.js.IndicatorJs;
import jp.cyriria.sdk.js.SoundJs;
import jp.cyriria.sdk.js.WebViewJs;
import jp.cyriria.sdk.models.Session;
import jp.cyriria.sdk.models.internal.Credential;
import jp.cyriria.sdk.models.internal.PlatformConfig;
import jp.cyriria.sdk.services.interfaces.IPlatform;
import jp.cyriria.sdk.utilities.DynR;
import jp.cyriria.sdk.utilities.Tools;
import jp.cyriria.sdk.web.HttpClient;
import jp.cyriria.sdk.web.IHttpClient;
import jp.cyriria.sdk.web.SimpleSHA1;
import jp.cyriria.sdk.web.services.AuthService;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

@EBean(scope = EBean.Scope.Singleton)
public class Platform implements IPlatform {

    public static final String APIKEY = "CYRIRIA_APIKEY";
    public static final String SESSID = "CYRIRIA_SESSID";
    public static final String PREFERENCESKEY = "CYRIRIA_BRIDGE_PREFERENCE";
    public static final String PREFERENCES_IDENTITYTOKENTS = "dentityToken_ts";

    private static final String TAG = "Platform";
    private static final String PREFERENCES_GUID = "guid";
    private static final String PREFERENCES_LANGUAGEKEY = "language";
    private static final String PREFERENCES_UIIDKEY = "uiid";
    private static final String PREFERENCES_SESSIONID = "session_id";

    public static String MODE_SANDBOX = "sandbox";
    public static String MODE_PRODUCTION = "production";
    public static String MODE_DEVELOP = "develop";
    public static String MODE_STRESSTEST = "stresstest";

    /**
     * Injected collaborators; every field down to webViewJs must be set before init runs, since
     * init and the methods it calls use context, client and the three services.
     */
    @RootContext
    protected Context context;

    @Bean(HttpClient.class)
    protected IHttpClient client;

    @SystemService
    protected TelephonyManager telephonyManager;

    @Bean
    protected IndicatorService indicatorService;
    @Bean
    protected IndicatorJs indicatorJs;
    @Bean
    protected SoundService soundService;
    @Bean
    protected AuthService authService;
    @Bean
    protected SoundJs soundJs;
    @Bean
    protected WebViewService webViewService;
    @Bean
    WebViewJs webViewJs;

    /**
     * Created once in init and shared by reference with the indicator, sound and web view
     * services, so all of them post and listen on the same bus.
     */
    protected EventBus eventBus;

    protected Credential credential;

    protected PlatformConfig config;

    protected String uiid;

    /**
     * Null until setSession is called and again after destroySession; getSessionId, getGuid and
     * isLogged each check for null before reading it.
     */
    protected Session session;

    @AfterInject
    protected void init() {
        // Order matters: loadPreferences copies config.apiBaseUrl, config.apiKey and this.uiid
        // into the HTTP client, so both loaders must finish first.
        loadConfig();
        loadCredential();
        loadPreferences();

        this.eventBus = new EventBus();
        indicatorService.setEventBus(eventBus);
        soundService.setEventBus(eventBus);
        webViewService.setEventBus(eventBus);
    }

    /**
     * リソースから設定を読み込む
     */
    public void loadConfig() {
        this.config = new PlatformConfig();
        this.config.version = getConfigStr("version");
        this.config.region = getConfigStr("region");
        this.config.applicationId = getConfigStr("applicationId");
        this.config.store = getConfigStr("store");

        // ロケールのバリアントがあればそれを、無ければ国コードを小文字にして使う
        Locale locale = context.getResources().getConfiguration().locale;
        // Example: a locale whose variant is empty and whose country is "JP" gives country "jp"; a
        // non-empty variant wins over the country code.
        if (locale.getVariant().length() != 0) {
            this.config.country = locale.getVariant().toLowerCase(Locale.getDefault());
        }
        else {
            this.config.country = locale.getCountry().toLowerCase(Locale.getDefault());
        }

        // getConfigStr returns "" for a missing resource, so an empty value here means the key was
        // not set and the store falls back to the default.
        if (this.config.store.equals("")) {
            this.config.store = "GooglePlay";
        }

        this.config.providerId = getConfigStr("providerId");
        this.config.customUrlScheme = getConfigStr("customUrlScheme");
        this.config.bridgeMode = getConfigStr("bridgeMode");
        this.config.baseUrl = null;
        this.config.apiBaseUrl = null;
        this.config.gcmSenderId = getConfigStr("gcmSenderId");
        this.config.gcmApiKey = getConfigStr("gcmApiKey");
        this.config.apiKey = getConfigStr("apiKey");
        // Boolean.valueOf is true only for "true" in any letter case; an empty or missing value
        // gives false.
        this.config.useKinesis = Boolean.valueOf(getConfigStr("useKinesis"));
        this.config.photonRegion = getConfigStr("photonRegion");

        // A missing bridgeMode counts as develop. Any value other than production, develop or
        // stresstest, including sandbox, takes the last branch.
        if (this.config.bridgeMode.equals("")) {
            this.config.bridgeMode = MODE_DEVELOP;
        }
        // Within each mode only the regions jp, cn, hk and kr set URLs; any other region leaves
        // baseUrl and apiBaseUrl null and the other URL fields as a fresh PlatformConfig holds
        // them, while the stream names are still set.
        if (this.config.bridgeMode.equals(MODE_PRODUCTION)) {
            if (this.config.region.equals("jp")) {
                this.config.baseUrl = "https://www-jp.example";
                this.config.apiBaseUrl = "https://api-jp.example";
                this.config.communityUrl = "http://community.example";
                this.config.actionLogUrl = "https://actionlog.example";
                this.config.cognitoAuthArn = "arn:aws:iam::<AWS_ACCOUNT_ID>:role/Cognito_BridgeJPAuth_DefaultRole";
            } else if (this.config.region.equals("cn")) {
                this.config.baseUrl = "https://www-cn.example";
                this.config.apiBaseUrl = "https://api-cn.example";
                this.config.communityUrl = "http://community.example";
                this.config.actionLogUrl = "https://actionlog.example";
                this.config.cognitoAuthArn = "arn:aws:iam::<AWS_ACCOUNT_ID>:role/Cognito_BridgeJPAuth_DefaultRole";
            } else if (this.config.region.equals("hk")) {
                this.config.baseUrl = "https://www-hk.example";
                this.config.apiBaseUrl = "https://api-hk.example";
                this.config.communityUrl = "http://community.example";
                this.config.actionLogUrl = "https://actionlog.example";
                this.config.cognitoAuthArn = "arn:aws:iam::<AWS_ACCOUNT_ID>:role/Cognito_BridgeJPAuth_DefaultRole";
            } else if (this.config.region.equals("kr")) {
                this.config.baseUrl = "https://www-kr.example";
                this.config.apiBaseUrl = "https://api-kr.example";
                this.config.communityUrl = "http://community.example";
                this.config.actionLogUrl = "https://actionlog.example";
                this.config.cognitoAuthArn = "arn:aws:iam::<AWS_ACCOUNT_ID>:role/Cognito_BridgeJPAuth_DefaultRole";
            }
            this.config.chatlogStreamName = "bridge-chat";
            this.config.kinesisStreamNameList = PlatformConfig.kinesisStreamNameList_production;
        }
        else if (this.config.bridgeMode.equals(MODE_DEVELOP)) {
            if (this.config.region.equals("jp")) {
                this.config.baseUrl = "https://www-devjp.example";
                this.config.apiBaseUrl = "https://api-devjp.example";
                this.config.communityUrl = "http://community-dev.example";
                this.config.actionLogUrl = "http://actionlog-sb.example";
                this.config.cognitoAuthArn = "arn:aws:iam::<AWS_ACCOUNT_ID>:role/Cognito_BridgeJPDevAuth_DefaultRole";
            } else if (this.config.region.equals("cn")) {
                this.config.baseUrl = "http://www-devcn.example";
                this.config.apiBaseUrl = "http://api-devcn.example";
                this.config.communityUrl = "http://community-dev.example";
                this.config.actionLogUrl = "http://actionlog-sb.example";
                this.config.cognitoAuthArn = "arn:aws:iam::<AWS_ACCOUNT_ID>:role/Cognito_BridgeJPDevAuth_DefaultRole";
            } else if (this.config.region.equals("hk")) {
                this.config.baseUrl = "http://www-devhk.example";
                this.config.apiBaseUrl = "http://api-devhk.example";
                this.config.communityUrl = "http://community-dev.example";
                this.config.actionLogUrl = "http://actionlog-sb.example";
                this.config.cognitoAuthArn = "arn:aws:iam::<AWS_ACCOUNT_ID>:role/Cognito_BridgeJPDevAuth_DefaultRole";
            } else if (this.config.region.equals("kr")) {
                this.config.baseUrl = "http://www-devkr.example";
                this.config.apiBaseUrl = "http://api-devkr.example";
                this.config.communityUrl = "http://community-dev.example";
                this.config.actionLogUrl = "http://actionlog-sb.example";
                this.config.cognitoAuthArn = "arn:aws:iam::<AWS_ACCOUNT_ID>:role/Cognito_BridgeJPDevAuth_DefaultRole";
            }
            this.config.chatlogStreamName = "bridge-chat-sb";
            this.config.kinesisStreamNameList = PlatformConfig.kinesisStreamNameList_develop;
        }
        else if (this.config.bridgeMode.equals(MODE_STRESSTEST)){
            this.config.baseUrl = "https://www-sbnjp.example";
            this.config.apiBaseUrl = "https://api-sbnjp.example";
            this.config.communityUrl = "http://community-sb.example";
            this.config.actionLogUrl = "http://actionlog-sb.example";
            this.config.cognitoAuthArn = "arn:aws:iam::<AWS_ACCOUNT_ID>:role/Cognito_BridgeJPSandboxAuth_DefaultRole";
        }
        else {
            if (this.config.region.equals("jp")) {
                this.config.baseUrl = "https://www-sbjp.example";
                this.config.apiBaseUrl = "https://api-sbjp.example";
                this.config.communityUrl = "http://community-sb.example";
                this.config.actionLogUrl = "http://actionlog-sb.example";
                this.config.cognitoAuthArn = "arn:aws:iam::<AWS_ACCOUNT_ID>:role/Cognito_BridgeJPSandboxAuth_DefaultRole";
            } else if (this.config.region.equals("cn")) {
                this.config.baseUrl = "https://www-sbcn.example";
                this.config.apiBaseUrl = "https://api-sbcn.example";
                this.config.communityUrl = "http://community-sb.example";
                this.config.actionLogUrl = "http://actionlog-sb.example";
                this.config.cognitoAuthArn = "arn:aws:iam::<AWS_ACCOUNT_ID>:role/Cognito_BridgeJPSandboxAuth_DefaultRole";
            } else if (this.config.region.equals("hk")) {
                this.config.baseUrl = "http://www-sbhk.example";
                this.config.apiBaseUrl = "http://api-sbhk.example";
                this.config.communityUrl = "http://community-sb.example";
                this.config.actionLogUrl = "http://actionlog-sb.example";
                this.config.cognitoAuthArn = "arn:aws:iam::<AWS_ACCOUNT_ID>:role/Cognito_BridgeJPSandboxAuth_DefaultRole";
            } else if (this.config.region.equals("kr")) {
                this.config.baseUrl = "https://www-sbkr.example";
                this.config.apiBaseUrl = "https://api-sbkr.example";
                this.config.communityUrl = "http://community-sb.example";
                this.config.actionLogUrl = "http://actionlog-sb.example";
                this.config.cognitoAuthArn = "arn:aws:iam::<AWS_ACCOUNT_ID>:role/Cognito_BridgeJPSandboxAuth_DefaultRole";
            }
            this.config.chatlogStreamName = "bridge-chat-sb";
            this.config.kinesisStreamNameList = PlatformConfig.kinesisStreamNameList_sandbox;
        }
    }

    /**
     * Looks the key up by name through DynR on AbstractApplication.context rather than on the
     * injected context. If the lookup throws Resources.NotFoundException it logs a warning and
     * returns "", never null, which the empty-string checks in loadConfig rely on.
     */
    private static String getConfigStr(String key) {
        String str = "";
        try {
            str = AbstractApplication.context.getResources()
                    .getString(DynR.string(AbstractApplication.context, key));
        }
        catch (Resources.NotFoundException e) {
            Log.w(TAG, "you have to set " + key + " in sdk-config.xml");
        }
        return str;
    }

    @Override
    public EventBus getEventBus() {
        return eventBus;
    }

    @Override
    public IServiceJs getServiceJs(int serviceType) {
        IServiceJs serviceJs = null;
        switch (serviceType) {
            case 2:
                serviceJs = soundJs;
                break;
            case 5:
                serviceJs = webViewJs;
                break;
            case 6:
                serviceJs = indicatorJs;
                break;
            default:
                break;
        }
        return serviceJs;
    }

    @Override
    public String getBaseUrl() {
        return this.config.baseUrl;
    }

    public String getApiBaseUrl() {
        return this.config.apiBaseUrl;
    }

    @Override
    public String getStore() {
        return this.config.store;
    }

    @Override
    public String getCommunityUrl() {
        return this.config.communityUrl;
    }

    @Override
    public String getApplicationId() {
        return this.config.applicationId;
    }

    @Override
    public String getProviderId() {
        return this.config.providerId;
    }

    @Override
    public String getBridgeMode() {
        return this.config.bridgeMode;
    }

    public String getActionLogUrl() {
        return this.config.actionLogUrl;
    }

    public String getStoreAppId() {
        return config.storeAppId;
    }

    public String getRegion() {
        return config.region;
    }

    @Override
    public Session getSession() {
        return session;
    }

    /**
     * Removing the header means later requests through the shared client no longer carry a session
     * id. After this getSessionId returns null and getGuid falls back to the guid saved in
     * preferences.
     */
    public void destroySession() {
        client.getDefaultHeaders().remove(SESSID);
        session = null;
    }

    /**
     * True only when a session exists and its id is non-null and at least one character long.
     */
    protected boolean isLogged() {
        if (session == null || session.sessionId == null || session.sessionId.length() <= 0) {
            return false;
        }
        return true;
    }

    @Override
    public void loadUdid(){
        // The credential can be null after destroyCredential, so it is rebuilt first; that also
        // creates a new uiid when the stored one was removed.
        if(credential == null){
            loadCredential();
        }

        // Cleared up front so that, when the CPU or permission check below fails, no SIM serial
        // from an earlier call is left behind.
        credential.simSerialNumber = null;

        // ARM CPUかつREAD_PHONE_STATEが許可されている場合のみSIMシリアル番号を読み取りハッシュ化する
        if ( Build.CPU_ABI.toLowerCase().contains("arm") && (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
            credential.simSerialNumber = telephonyManager.getSimSerialNumber();
            try {
                // androidId is replaced by the SHA-1 of the raw Android ID, so every call gives the
                // same value; the raw value is not kept in the credential.
                if (credential.androidId != null){
                    credential.androidId = SimpleSHA1.SHA1(Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID));
                }
                // An empty or null serial is stored as null rather than hashed. A hashing failure
                // is only printed, leaving simSerialNumber as the raw serial and androidId as it
                // was.
                if (credential.simSerialNumber != null && credential.simSerialNumber.length() != 0) {
                    credential.simSerialNumber = SimpleSHA1.SHA1(credential.simSerialNumber);
                }
                else{
                    credential.simSerialNumber = null;
                }
            }
            catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the credential object as a whole, so any previous advertising id, uiid or hashed
     * values are dropped before being filled again.
     */
    protected void loadCredential() {
        credential = new Credential();

        // 広告IDは別スレッドからAsyncTaskで取得する
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                // The background task writes uaid and uaidEnable into the credential created
                // above. uaidEnable is the inverse of limit-ad-tracking. If the lookup throws,
                // both fields keep the values a new Credential gives them.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... voids) {
                        try {
                            Log.d(TAG, "getAdvertisingId");
                            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                            credential.uaid = adInfo.getId();
                            credential.uaidEnable = !adInfo.isLimitAdTrackingEnabled();
                            Log.d(TAG, "getAdvertisingId Success");
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d(TAG, "getAdvertisingId Failed");
                        }
                        return null;
                    }
                }.execute();
            }
        });
        th.start();

        try {
            // join waits for the thread that starts the task.
            th.join();
            Log.d(TAG, "uaid:" + credential.uaid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCESKEY, Context.MODE_PRIVATE);
        this.uiid = sharedPref.getString(PREFERENCES_UIIDKEY, null);

        // First run, or first run after destroyCredential: a random UUID becomes the uiid and is
        // committed synchronously, so it survives a restart and is reused by later calls.
        if (this.uiid == null) {
            this.uiid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(PREFERENCES_UIIDKEY, this.uiid);
            editor.commit();
            credential.additionalUiid = null;
        }
        else{
            // 保存済みのuiidと異なる新しいUUIDをadditionalUiidとする
            String probableUiid = UUID.randomUUID().toString();
            // With a stored uiid, a fresh random UUID goes into additionalUiid unless it equals
            // the stored value, in which case additionalUiid is null.
            if(!this.uiid.equals(probableUiid)){
                credential.additionalUiid = probableUiid;
            }
            else{
                credential.additionalUiid = null;
            }
        }
        credential.uiid = this.uiid;

        // Stored raw here; loadUdid may later replace it with its SHA-1 hash.
        credential.androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Only the stored uiid is removed. this.uiid and the "uiid" default parameter on the client
     * keep the old value until loadCredential and loadPreferences run again.
     */
    public void destroyCredential() {
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCESKEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(PREFERENCES_UIIDKEY);
        editor.commit();
        credential = null;
    }

    /**
     * These defaults live on the shared HTTP client, so they apply to every request it sends
     * afterwards. Calling this again overwrites them with the current config and uiid.
     */
    public void loadPreferences() {
        client.setDefaultBaseUrl(this.config.apiBaseUrl);
        client.getDefaultHeaders().put(APIKEY, this.config.apiKey);
        client.getDefaultParameters().put("platform", "android");
        client.getDefaultParameters().put("app_id", this.config.applicationId);
        client.getDefaultParameters().put("uiid", this.uiid);
        client.getDefaultParameters().put("sdkrev", PlatformConfig.SDK_REVISION);
    }

    @Override
    public String getGuid() {
        // With no session, the guid committed by the last setSession is returned, or null if
        // setSession has never been called.
        if (this.session == null) {
            // セッションが無い場合は保存済みのguidを返す
            SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCESKEY, Context.MODE_PRIVATE);
            return sharedPref.getString(PREFERENCES_GUID, null);
        }
        return this.session.guid;
    }

    @Override
    public Credential getCredential() {
        return credential;
    }

    @Override
    public String getSessionId() {
        if (this.session == null) {
            return null;
        }
        return this.session.sessionId;
    }

    /**
     * The session must be non-null, because its guid is read at once. guid and session id are
     * committed before the config is updated. Fields the server left null keep their earlier
     * config values, but identityTokenDuration is always copied, even when it is zero.
     */
    public void setSession(Session session) {
        this.session = session;
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCESKEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(PREFERENCES_GUID, this.session.guid);
        editor.putString(PREFERENCES_SESSIONID, this.session.sessionId);
        editor.commit();
        if (session.store != null) {
            this.config.store = session.store;
        }
        if (session.lang != null) {
            // setLanguage only saves the language to preferences, where getLanguage reads it back;
            // it does not touch the config.
            this.setLanguage(session.lang);
        }
        if (session.storeAppId != null) {
            this.config.storeAppId = session.storeAppId;
        }
        if (session.storeKey != null) {
            this.config.storeKey = session.storeKey;
        }
        if (session.country != null) {
            this.config.country = session.country;
        }
        if (session.identityToken != null) {
            this.config.identityToken = session.identityToken;
        }
        this.config.identityTokenDuration = session.identityTokenDuration;
        // Adds the session id header that destroySession later removes, so requests made through
        // the shared client after this carry it.
        client.getDefaultHeaders().put(SESSID, this.getSessionId());

        // 規約承認のキャッシュを確認する
        AgreementService.checkCache(context, session);
    }

    @Override
    public String getCustomUrlScheme() {
        return this.config.customUrlScheme;
    }

    @Override
    public String getGcmSenderId() {
        return config.gcmSenderId;
    }

    @Override
    public String getAppVersion() {
        return this.config.version;
    }

    @Override
    public String getGcmApiKey() {
        return config.gcmApiKey;
    }

    public String getStoreKey() {
        return config.storeKey;
    }

    @Override
    public String getCountry() {
        return config.country;
    }

    /**
     * commit writes synchronously, so a getLanguage call right after returns the new value;
     * getLanguage gives null if nothing was saved.
     */
    public void setLanguage(String lang) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCESKEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(PREFERENCES_LANGUAGEKEY, lang);
        editor.commit();
    }

    @Override
    public String getLanguage() {
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCESKEY, Context.MODE_PRIVATE);
        return sharedPref.getString(PREFERENCES_LANGUAGEKEY, null);
    }

    /**
     * The revision only moves forward: it is replaced only when Tools.versionCompare returns a
     * positive result for the new value against the current one, and the "sdkrev" default
     * parameter is refreshed to match. SDK_REVISION is a static field, so the change is visible to
     * every reader of PlatformConfig.
     */
    public void setSdkRevision(String sdkRevision) {
        if (Tools.versionCompare(sdkRevision, PlatformConfig.SDK_REVISION) > 0) {
            PlatformConfig.SDK_REVISION = sdkRevision;
            client.getDefaultParameters().put("sdkrev", PlatformConfig.SDK_REVISION);
        }
    }

    public String getIdentityToken() {
        return config.identityToken;
    }

    /**
     * Only kept in memory; unlike setSession, nothing is saved to preferences.
     */
    public void setIdentityToken(String identityToken) {
        config.identityToken = identityToken;
    }

    public int getIdentityTokenDuration() {
        return config.identityTokenDuration;
    }

    /**
     * The duration stays in memory, and only the time it was set is saved, in whole seconds since
     * the epoch. For example, 1,500,000,000,999 ms is stored as 1,500,000,000, so later code can
     * compare it against the duration.
     */
    public void setIdentityTokenDuration(int identityTokenDuration) {
        config.identityTokenDuration = identityTokenDuration;
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCESKEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        long ts = System.currentTimeMillis() / 1000;
        editor.putLong(PREFERENCES_IDENTITYTOKENTS, ts);
        editor.commit();
    }

    public String[] getKinesisStreamNameList() {
        return this.config.kinesisStreamNameList;
    }

    public String getChatlogStreamName(){
        return this.config.chatlogStreamName;
    }

    public String getCognitoAuthArn() {
        return this.config.cognitoAuthArn;
    }

    public boolean useKinesis() {
        return this.config.useKinesis;
    }

    /**
     * Compares only the bridge mode, which loadConfig never leaves empty, so a missing resource
     * counts as develop and gives false.
     */
    public boolean isProduction() {
        return this.config.bridgeMode.equals(MODE_PRODUCTION);
    }

    public String getPhotonRegion() {
        return this.config.photonRegion;
    }
}
