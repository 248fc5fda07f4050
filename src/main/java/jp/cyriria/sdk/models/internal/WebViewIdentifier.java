/*
 * Numbers for the SDK's own screens start at SDK_RESERVED_BASE, 10000; eleven named constants take
 * 10000 through 10010 in steps of one.
 */
package jp.cyriria.sdk.models.internal;

public final class WebViewIdentifier {

	public static final int SDK_RESERVED_BASE = 10000;
	public static final int AUTH_DEVICE = SDK_RESERVED_BASE;
	public static final int AUTH_ACCOUNT = SDK_RESERVED_BASE + 1;
	public static final int AUTH_SETTING = SDK_RESERVED_BASE + 2;
	public static final int AUTH_LOGINBYMAILADDRESS = SDK_RESERVED_BASE + 3;
	public static final int AUTH_LOGINBYFACEBOOK = SDK_RESERVED_BASE + 4;
	public static final int AUTH_LOGINBYTWITTER = SDK_RESERVED_BASE + 5;
	public static final int TERMS_AGREEMENT = SDK_RESERVED_BASE + 6;
	public static final int SNS_CONNECTTO = SDK_RESERVED_BASE + 7;

	public static final int COMMUNITY_OPEN = SDK_RESERVED_BASE + 8;
	public static final int AGREEMENT = SDK_RESERVED_BASE + 9;
	public static final int LICENSE = SDK_RESERVED_BASE + 10;

	/**
	 * Any value at or above the base counts as reserved, whether it is defined or not: 10005 and
	 * 20000 give true, and 9999 gives false.
	 */
	public static boolean sdkReserved(int identifier) {
		return identifier >= SDK_RESERVED_BASE;
	}


}
