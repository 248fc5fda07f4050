/*
 * Declares the app and environment settings a platform object exposes: ids, URLs, country, store,
 * language, push keys, session, credential, event bus and per-service JavaScript bridges. loadUdid
 * is the only method that returns nothing.
 */
package jp.cyriria.sdk.services.interfaces;

import de.greenrobot.event.EventBus;

import jp.cyriria.sdk.js.IServiceJs;
import jp.cyriria.sdk.models.Session;
import jp.cyriria.sdk.models.internal.Credential;

public interface IPlatform {
	String getApplicationId();

	String getCustomUrlScheme();

    String getBaseUrl();
    String getBridgeMode();
    String getProviderId();
    String getAppVersion();
    String getCountry();
    String getStore();

	String getCommunityUrl();

	String getGuid();

    String getLanguage();

	String getGcmSenderId();

    String getGcmApiKey();

	String getSessionId();

    IServiceJs getServiceJs(final int serviceType);

	Credential getCredential();

	Session getSession();

	EventBus getEventBus();

    void loadUdid();

}
