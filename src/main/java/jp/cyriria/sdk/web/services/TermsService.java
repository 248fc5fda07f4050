/*
 * Reads and updates the user's terms agreements at /users/{guid}/terms through the shared
 * HttpClient, scoped by app id and platform. get sends both as query parameters. update sends them
 * in a JSON body, with the agreements nested under "agreements". Both deliver a Terms model to the
 * handler.
 */
package jp.cyriria.sdk.web.services;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.Terms;
import jp.cyriria.sdk.web.HttpClient;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's agreement to the app's terms: app (use policy), tradelaw, currency, privacypolicy.
 */
@EBean(scope = EBean.Scope.Singleton)
public class TermsService {

    @Bean
    protected HttpClient client;

    public void get(String guid, String appId, String platform, ModelHttpResponseHandler<Terms> handler) {
        // A new map is built for each call, so the query holds exactly app_id and platform.
        Map<String, String> params = new HashMap<String, String>();
        params.put("app_id", appId);
        params.put("platform", platform);
        client.get("/users/" + Uri.encode(guid) + "/terms", params, Terms.class, handler);
    }

    /**
     * Agrees to the given keys (value "true"); an empty map agrees to all four.
     */
    public void update(String guid, String appId, String platform, Map<String, String> agreements, ModelHttpResponseHandler<Terms> handler) {
        try {
            JSONObject body = new JSONObject();
            body.put("app_id", appId);
            body.put("platform", platform);
            JSONObject agreementsJson = new JSONObject();
            // Each entry is copied as a string value, for example {"tradelaw": "true"}; an empty
            // map sends agreements as {}.
            for (Map.Entry<String, String> entry : agreements.entrySet()) {
                agreementsJson.put(entry.getKey(), entry.getValue());
            }
            body.put("agreements", agreementsJson);
            // The request is a PUT to the same path that get reads.
            client.put("/users/" + Uri.encode(guid) + "/terms", body, Terms.class, handler);
        } catch (JSONException e) {
            // A JSON error is reported to the handler with an empty payload before any request is
            // made.
            handler.onFailure(new SYError(e, new JSONObject()));
        }
    }
}
