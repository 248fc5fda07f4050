/*
 * Asks the API for temporary keys for an identity by POSTing its id, token and role to
 * /aws/credentials, and has the shared HttpClient parse the reply into an AWSCredential for the
 * caller's handler.
 */
package jp.cyriria.sdk.web.services;

import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.internal.AWSCredential;
import jp.cyriria.sdk.web.HttpClient;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.json.JSONException;
import org.json.JSONObject;

@EBean(scope = EBean.Scope.Singleton)
public class AWSCredentailWebService {

    /**
     * Filled by the singleton's init_ with the shared HttpClient; null before that.
     */
    @Bean
    protected HttpClient client;

    /**
     * Session keys for an identity made by AWSIdentityService, taking the given role; key_expire is
     * UTC, yyyy-MM-dd'T'HH:mm:ss'Z'.
     */
    public void getCredentail(String identityId, String identityToken, String roleArn, ModelHttpResponseHandler<AWSCredential> handler) {
        try {
            JSONObject body = new JSONObject();
            body.put("identity_id", identityId);
            body.put("identity_token", identityToken);
            body.put("role_arn", roleArn);
            client.post("/aws/credentials", body, AWSCredential.class, handler);
        } catch (JSONException e) {
            // A body that cannot be built is reported at once, on the calling thread and before
            // any request, unlike HTTP failures, which arrive later.
            handler.onFailure(new SYError(e, new JSONObject()));
        }
    }
}
