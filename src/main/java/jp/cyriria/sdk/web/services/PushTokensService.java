/*
 * Registers a push registration id for a user by POSTing it, with the device credential, to
 * /users/{guid}/push_tokens. The shared HttpClient parses the reply into a PushToken for the
 * caller's handler.
 */
package jp.cyriria.sdk.web.services;

import android.net.Uri;

import jp.cyriria.sdk.models.PushToken;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.internal.Credential;
import jp.cyriria.sdk.web.HttpClient;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.json.JSONException;
import org.json.JSONObject;

@EBean(scope = EBean.Scope.Singleton)
public class PushTokensService {

    @Bean
    protected HttpClient client;

    /**
     * Stores the push registration id for the user; the answer holds guid and token.
     */
    public void create(String guid, Credential credential, String registrationId, ModelHttpResponseHandler<PushToken> handler) {
        try {
            JSONObject body = new JSONObject();
            body.put("registration_id", registrationId);
            // Reuses AuthService's credential encoding, so a null credential is sent as {}.
            body.put("credential", AuthService.credentialJSON(credential));
            // The guid is percent-encoded, so a slash or space in it stays inside one path segment
            // instead of changing the path.
            client.post("/users/" + Uri.encode(guid) + "/push_tokens", body, PushToken.class, handler);
        } catch (JSONException e) {
            // A body that cannot be built is reported at once on the calling thread, before any
            // request is sent.
            handler.onFailure(new SYError(e, new JSONObject()));
        }
    }
}
