/*
 * Holds the connection settings for one platform target. Static constants list the candidate
 * stores and regions and, for each environment (production, sandbox, development, stress test) and
 * region, the API, web, community and action-log base addresses, plus stream and role names.
 * Instance fields hold the single values that one configuration uses. Nothing in this class
 * assigns the instance fields, so a new instance starts with null strings, zero ints and false
 * booleans. Constant names follow an ENVIRONMENT_KIND_REGION pattern, and stress test appears only
 * for JP and never for the action log.
 */
package jp.cyriria.sdk.models.internal;

/**
 * 接続先プラットフォームの設定を定義する。
 */
public class PlatformConfig {


	/*
	 * Platform
	 */
    public static final String SDK_PLATFORM = "android";

    /*
     * Store
     */
    public static final String STORE_RAKUTEN = "Rakuten";
    /**
     * Store names differ from one another in letter case, so a case-sensitive comparison needs the
     * exact spelling shown.
     */
    public static final String STORE_GOOGLEPLAY = "GooglePlay";
    public static final String STORE_AUMARKET = "auMarket";
    public static final String STORE_TSTORE = "Tstore";
    public static final String STORE_AMAZON = "amazon";

    /**
     * Instance counterpart of the STORE_ constants; nothing here checks that it holds one of them.
     */
    public String store;
    public String storeAppId;
    public String storeKey;
    /*
     * Region
     */
    public static final String REGION_JP = "jp";
    /**
     * The four region codes match the four region suffixes on the address, stream and role
     * constants below.
     */
    public static final String REGION_KR = "kr";
    public static final String REGION_CN = "cn";
    public static final String REGION_HK = "hk";

    /**
     * region and country are separate fields; no code here keeps them consistent with each other.
     */
    public String region;
    public String country;
    public String identityToken;
    public int identityTokenDuration;


    /*
     * GCM
     */
    public String gcmApiKey;
    /**
     * The GCM fields have no defaults here and stay null until assigned.
     */
    public String gcmSenderId;


	/**
	 * SDKリビジョン
	 */
    public static String SDK_REVISION = "1.26.7";

    /**
     * API親ドメインのURL。
     */
    public static final String PRODUCTION_API_BASE_URL_JP = "https://api-jp.platform.example";
    /**
     * The API address table has one entry for each environment and region, plus a single
     * stress-test entry for JP, thirteen constants in all.
     */
    public static final String PRODUCTION_API_BASE_URL_KR = "https://api-kr.platform.example";
    public static final String PRODUCTION_API_BASE_URL_CN = "https://api-cn.platform.example";
    public static final String PRODUCTION_API_BASE_URL_HK = "https://api-hk.platform.example";
    public static final String SANDBOX_API_BASE_URL_JP    = "https://api-sbjp.platform.example";
    public static final String SANDBOX_API_BASE_URL_KR    = "https://api-sbkr.platform.example";
    public static final String SANDBOX_API_BASE_URL_CN    = "https://api-sbcn.platform.example";
    public static final String SANDBOX_API_BASE_URL_HK    = "http://api-sbhk.platform.example";
    public static final String DEVELOPMENT_API_BASE_URL_JP = "https://api-devjp.platform.example";
    public static final String DEVELOPMENT_API_BASE_URL_KR = "http://api-devkr.platform.example";
    public static final String DEVELOPMENT_API_BASE_URL_CN = "http://api-devcn.platform.example";
    public static final String DEVELOPMENT_API_BASE_URL_HK = "http://api-devhk.platform.example";
    public static final String STRESSTEST_API_BASE_URL_JP = "https://api-sbnjp.platform.example";
    /**
     * Holds the one API base address this configuration uses.
     */
    public String apiBaseUrl;

    /**
     * 通常のユーザーボディのURL。
     */
    public static final String PRODUCTION_BASE_URL_JP = "https://www-jp.platform.example";
    /**
     * The web base-address table has the same thirteen-entry layout as the API table above.
     */
    public static final String PRODUCTION_BASE_URL_KR = "https://www-kr.platform.example";
    public static final String PRODUCTION_BASE_URL_CN = "https://www-cn.platform.example";
    public static final String PRODUCTION_BASE_URL_HK = "https://www-hk.platform.example";
    public static final String SANDBOX_BASE_URL_JP    = "https://www-sbjp.platform.example";
    public static final String SANDBOX_BASE_URL_KR    = "https://www-sbkr.platform.example";
    public static final String SANDBOX_BASE_URL_CN    = "https://www-sbcn.platform.example";
    public static final String SANDBOX_BASE_URL_HK    = "http://www-sbhk.platform.example";
    public static final String DEVELOPMENT_BASE_URL_JP = "https://www-devjp.platform.example";
    public static final String DEVELOPMENT_BASE_URL_KR = "http://www-devkr.platform.example";
    public static final String DEVELOPMENT_BASE_URL_CN = "http://www-devcn.platform.example";
    public static final String DEVELOPMENT_BASE_URL_HK = "http://www-devhk.platform.example";
    public static final String STRESSTEST_BASE_URL_JP = "https://www-sbnjp.platform.example";
    public String baseUrl;
    /**
     * customUrlScheme has no matching constants and is not tied to any table.
     */
    public String customUrlScheme;

    /**
     * Community addresses do not depend on region: the four regions of each environment share one
     * value, and the stress-test JP entry is the same as the development one.
     */
    public static final String PRODUCTION_COMMUNITY_URL_JP = ("http://community.platform.example");
    public static final String PRODUCTION_COMMUNITY_URL_KR = ("http://community.platform.example");
    public static final String PRODUCTION_COMMUNITY_URL_CN = ("http://community.platform.example");
    public static final String PRODUCTION_COMMUNITY_URL_HK = ("http://community.platform.example");
    public static final String SANDBOX_COMMUNITY_URL_JP    = ("http://community-sb.platform.example");
    public static final String SANDBOX_COMMUNITY_URL_KR    = ("http://community-sb.platform.example");
    public static final String SANDBOX_COMMUNITY_URL_CN    = ("http://community-sb.platform.example");
    public static final String SANDBOX_COMMUNITY_URL_HK    = ("http://community-sb.platform.example");
    public static final String DEVELOPMENT_COMMUNITY_URL_JP = ("http://community-dev.platform.example");
    public static final String DEVELOPMENT_COMMUNITY_URL_KR = ("http://community-dev.platform.example");
    public static final String DEVELOPMENT_COMMUNITY_URL_CN = ("http://community-dev.platform.example");
    public static final String DEVELOPMENT_COMMUNITY_URL_HK = ("http://community-dev.platform.example");
    public static final String STRESSTEST_COMMUNITY_URL_JP = ("http://community-dev.platform.example");
    /**
     * Holds the one community address in use.
     */
    public String communityUrl;


    /**
     * 通常のActionLogのURL。
     */
    public static final String PRODUCTION_ACTIONLOG_URL_JP = ("https://log.platform.example");
    /**
     * Every production region shares one action-log value, and all sandbox and development entries
     * share another, so choosing development or sandbox gives the same action-log address.
     */
    public static final String PRODUCTION_ACTIONLOG_URL_KR = ("https://log.platform.example");
    public static final String PRODUCTION_ACTIONLOG_URL_CN = ("https://log.platform.example");
    public static final String PRODUCTION_ACTIONLOG_URL_HK = ("https://log.platform.example");
    public static final String SANDBOX_ACTIONLOG_URL_JP    = ("http://log-sb.platform.example");
    public static final String SANDBOX_ACTIONLOG_URL_KR    = ("http://log-sb.platform.example");
    public static final String SANDBOX_ACTIONLOG_URL_CN    = ("http://log-sb.platform.example");
    public static final String SANDBOX_ACTIONLOG_URL_HK    = ("http://log-sb.platform.example");
    public static final String DEVELOPMENT_ACTIONLOG_URL_JP = ("http://log-sb.platform.example");
    public static final String DEVELOPMENT_ACTIONLOG_URL_KR = ("http://log-sb.platform.example");
    public static final String DEVELOPMENT_ACTIONLOG_URL_CN = ("http://log-sb.platform.example");
    public static final String DEVELOPMENT_ACTIONLOG_URL_HK = ("http://log-sb.platform.example");
    /**
     * Holds the one action-log address in use.
     */
    public String actionLogUrl;


    /**
     * These strings have no constants to check against and start null.
     */
    public String bridgeMode;
    public String apiKey;
    public String applicationId;
    public String version;

    /*
     * Photon
     */
    public String photonRegion;

    /*
     * Cognito
     */
    public String cognitoPoolId;
    /**
     * The Cognito fields start null; cognitoAuthArn takes its value from the role constants below
     * only if something assigns it.
     */
    public String cognitoCustomProviderName;
    public String cognitoAuthArn;
    public String cognitoUnauthArn;
    public String providerId;

	/**
	 * Each list holds two stream names; the develop and sandbox lists have the same contents, and
	 * only production differs.
	 */
	public static final String[] kinesisStreamNameList_develop    = {"bridge-sb-active", "bridge-sb-standby"};
	public static final String[] kinesisStreamNameList_sandbox    = {"bridge-sb-active", "bridge-sb-standby"};
	public static final String[] kinesisStreamNameList_production = {"bridge-active", "bridge-standby"};

	/**
	 * Holds the stream list chosen for this configuration.
	 */
	public String[] kinesisStreamNameList;

	/**
	 * Within each environment the four region constants are equal, so only the environment changes
	 * the resulting role name.
	 */
	static public final String cognitoAuthArn_develop_jp = "arn:aws:iam::000000000000:role/Cognito_DevAuth_DefaultRole";
	static public final String cognitoAuthArn_develop_kr = "arn:aws:iam::000000000000:role/Cognito_DevAuth_DefaultRole";
	static public final String cognitoAuthArn_develop_hk = "arn:aws:iam::000000000000:role/Cognito_DevAuth_DefaultRole";
	static public final String cognitoAuthArn_develop_cn = "arn:aws:iam::000000000000:role/Cognito_DevAuth_DefaultRole";
	static public final String cognitoAuthArn_sandbox_jp = "arn:aws:iam::000000000000:role/Cognito_SandboxAuth_DefaultRole";
	static public final String cognitoAuthArn_sandbox_kr = "arn:aws:iam::000000000000:role/Cognito_SandboxAuth_DefaultRole";
	static public final String cognitoAuthArn_sandbox_hk = "arn:aws:iam::000000000000:role/Cognito_SandboxAuth_DefaultRole";
	static public final String cognitoAuthArn_sandbox_cn = "arn:aws:iam::000000000000:role/Cognito_SandboxAuth_DefaultRole";
	static public final String cognitoAuthArn_production_jp = "arn:aws:iam::000000000000:role/Cognito_Auth_DefaultRole";
	static public final String cognitoAuthArn_production_kr = "arn:aws:iam::000000000000:role/Cognito_Auth_DefaultRole";
	static public final String cognitoAuthArn_production_hk = "arn:aws:iam::000000000000:role/Cognito_Auth_DefaultRole";
	static public final String cognitoAuthArn_production_cn = "arn:aws:iam::000000000000:role/Cognito_Auth_DefaultRole";

	/**
	 * The develop and sandbox chat stream names are equal; only production differs.
	 */
	static public final String chatlogStreamName_develop = "bridge-chat-sb";
	static public final String chatlogStreamName_sandbox = "bridge-chat-sb";
	static public final String chatlogStreamName_production = "bridge-chat";

	public String      chatlogStreamName;
	/**
	 * useKinesis defaults to false until assigned.
	 */
	public boolean	useKinesis;
}
