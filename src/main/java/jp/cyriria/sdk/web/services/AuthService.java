package jp.cyriria.sdk.web.services;

import java.util.HashMap;
import java.util.Map;

import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.Session;
import jp.cyriria.sdk.models.internal.Credential;
import jp.cyriria.sdk.web.HttpClient;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in of this device (known by the uiid every request carries). Each call answers a new
 * session.
 */
@EBean(scope = EBean.Scope.Singleton)
public class AuthService {

    @Bean
    protected HttpClient client;

    /**
     * A new session for the user bound to this device; code 10100 when the server doesn't know it.
     */
    public void get(Credential credential, String lang, String store, String country, ModelHttpResponseHandler<Session> handler) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("lang", lang);
        params.put("store", store);
        params.put("country", country);
        if (credential != null) {
            params.put("android_id", credential.androidId);
            params.put("sim_serial_number", credential.simSerialNumber);
            params.put("additional_uiid", credential.additionalUiid);
            params.put("uaid", credential.uaid);
            params.put("uaid_enable", credential.uaidEnable == null ? null : credential.uaidEnable.toString());
        }
        client.get("/auth/device", params, Session.class, handler);
    }

    /**
     * A new user bound to this device, and its first session.
     */
    public void create(Credential credential, String lang, String store, String country, ModelHttpResponseHandler<Session> handler) {
        try {
            client.post("/auth/device", body(credential, lang, store, country), Session.class, handler);
        } catch (JSONException e) {
            handler.onFailure(new SYError(e, new JSONObject()));
        }
    }

    /**
     * Signs this device in as the user of a transfer code. With exclusive, the user's other
     * devices are signed out and unbound.
     */
    public void post(Credential credential, String code, String password, boolean exclusive, String lang, String store, String country, ModelHttpResponseHandler<Session> handler) {
        try {
            JSONObject body = body(credential, lang, store, country);
            body.put("code", code);
            body.put("password", password);
            body.put("exclusive", exclusive);
            client.post("/auth/code", body, Session.class, handler);
        } catch (JSONException e) {
            handler.onFailure(new SYError(e, new JSONObject()));
        }
    }

    /**
     * Closes the user bound to this device (accessToken: one of its live session ids) and binds a
     * new user to the device.
     */
    public void closeAndCreateNewUser(Credential credential, String accessToken, ModelHttpResponseHandler<Session> handler) {
        try {
            JSONObject body = new JSONObject();
            body.put("access_token", accessToken);
            body.put("credential", credentialJSON(credential));
            client.post("/auth/reset", body, Session.class, handler);
        } catch (JSONException e) {
            handler.onFailure(new SYError(e, new JSONObject()));
        }
    }

    private static JSONObject body(Credential credential, String lang, String store, String country) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("lang", lang);
        body.put("store", store);
        body.put("country", country);
        body.put("credential", credentialJSON(credential));
        return body;
    }

    /**
     * The credential's fields (those set); {} for a null credential.
     */
    static JSONObject credentialJSON(Credential credential) throws JSONException {
        JSONObject json = new JSONObject();
        if (credential != null) {
            json.put("android_id", credential.androidId);
            json.put("sim_serial_number", credential.simSerialNumber);
            json.put("uiid", credential.uiid);
            json.put("additional_uiid", credential.additionalUiid);
            json.put("uaid", credential.uaid);
            json.put("uaid_enable", credential.uaidEnable);
        }
        return json;
    }
}
