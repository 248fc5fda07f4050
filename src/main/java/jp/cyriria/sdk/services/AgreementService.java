package jp.cyriria.sdk.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import jp.cyriria.sdk.models.Agreement;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.Session;
import jp.cyriria.sdk.models.internal.WebViewIdentifier;
import jp.cyriria.sdk.services.interfaces.IAgreementService;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Agreement documents (use policy, trade law, currency, privacy policy). A document fetched for a
 * user is kept in a private preferences file together with that user's guid, and later requests
 * of the same user are answered from it. checkCache empties the file when a session of another
 * user is set.
 */
@EBean(scope = EBean.Scope.Singleton)
public class AgreementService implements IAgreementService {

    private static final String TAG = "AgreementService";

    /**
     * Preferences file of the cache. CACHE_OWNER holds the guid the cached documents belong to;
     * every other key is a document type holding the document's JSON.
     */
    static final String CACHE_PREFERENCES = "CYRIRIA_AGREEMENT_CACHE";
    static final String CACHE_OWNER = "guid";

    static final String TYPE_USEPOLICY = "usepolicy";
    static final String TYPE_TRADELAW = "tradelaw";
    static final String TYPE_CURRENCY = "currency";
    static final String TYPE_PRIVACYPOLICY = "privacypolicy";

    @RootContext
    Context context;

    @Bean(Platform.class)
    Platform platform;

    @Bean
    jp.cyriria.sdk.web.services.AgreementService agreementService;

    @Bean
    WebViewService webViewService;

    /**
     * True while a document view opened here is showing; WebViewDialog.close clears it.
     */
    public boolean useWebView = false;

    /**
     * The handler of the latest show call; WebViewDialog.close calls its onClose.
     */
    public IAgreementService.AgreementHandler agreementHandler;

    public void getUsePolicy(ModelHttpResponseHandler<Agreement> handler) {
        get(TYPE_USEPOLICY, handler);
    }

    public void getTradeLaw(ModelHttpResponseHandler<Agreement> handler) {
        get(TYPE_TRADELAW, handler);
    }

    public void getCurrency(ModelHttpResponseHandler<Agreement> handler) {
        get(TYPE_CURRENCY, handler);
    }

    public void getPrivacyPolicy(ModelHttpResponseHandler<Agreement> handler) {
        get(TYPE_PRIVACYPOLICY, handler);
    }

    public void showUsePolicy(IAgreementService.AgreementHandler handler) {
        show(TYPE_USEPOLICY, handler);
    }

    public void showTradeLaw(IAgreementService.AgreementHandler handler) {
        show(TYPE_TRADELAW, handler);
    }

    public void showCurrency(IAgreementService.AgreementHandler handler) {
        show(TYPE_CURRENCY, handler);
    }

    public void showPrivacyPolicy(IAgreementService.AgreementHandler handler) {
        show(TYPE_PRIVACYPOLICY, handler);
    }

    /**
     * Drops the cached documents when they belong to a user other than the session's.
     */
    public static void checkCache(Context context, Session session) {
        SharedPreferences prefs = context.getSharedPreferences(CACHE_PREFERENCES, Context.MODE_PRIVATE);
        String owner = prefs.getString(CACHE_OWNER, null);
        if (owner != null && !owner.equals(session.guid)) {
            Log.i(TAG, "agreement cache belongs to another user; cleared");
            prefs.edit().clear().commit();
        }
    }

    /**
     * A cached document of the current user is answered at once, on the caller's thread. Otherwise
     * the document is fetched, and cached once it arrives when a user is known.
     */
    private void get(final String type, final ModelHttpResponseHandler<Agreement> handler) {
        Log.i(TAG, "get " + type);

        final String guid = platform.getGuid();
        Agreement cached = readCache(guid, type);
        if (cached != null) {
            handler.onSuccess(cached);
            return;
        }

        agreementService.get(type, new ModelHttpResponseHandler<Agreement>() {
            @Override
            public void onSuccess(Agreement model) {
                writeCache(guid, type, model);
                handler.onSuccess(model);
            }

            @Override
            public void onFailure(SYError error) {
                handler.onFailure(error);
            }
        });
    }

    private Agreement readCache(String guid, String type) {
        if (guid == null) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences(CACHE_PREFERENCES, Context.MODE_PRIVATE);
        if (!guid.equals(prefs.getString(CACHE_OWNER, null))) {
            return null;
        }
        String json = prefs.getString(type, null);
        if (json == null) {
            return null;
        }
        try {
            return new Agreement(new JSONObject(json));
        } catch (JSONException e) {
            Log.w(TAG, "unreadable cached " + type + ": " + e);
            return null;
        }
    }

    /**
     * Documents of another user are dropped before this one is stored, so the file only ever
     * holds one user's documents.
     */
    private synchronized void writeCache(String guid, String type, Agreement agreement) {
        if (guid == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(CACHE_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (!guid.equals(prefs.getString(CACHE_OWNER, null))) {
            editor.clear();
            editor.putString(CACHE_OWNER, guid);
        }
        editor.putString(type, agreement.getData().toString());
        editor.commit();
    }

    /**
     * Opens the document page under identifier 10009, whose footer WebViewService hides.
     */
    private void show(String type, IAgreementService.AgreementHandler handler) {
        Log.i(TAG, "show " + type);

        agreementHandler = handler;
        useWebView = true;
        String url = platform.getBaseUrl() + "/agreement/" + type + "?app_id=" + platform.getApplicationId();
        webViewService.open(WebViewIdentifier.AGREEMENT, url, new int[] { 2, 5 });
    }

}
