/*
 * Creates a new AWS identity by POSTing to /aws/identities and hands the parsed AWSIdentity to the
 * caller's handler.
 */
package jp.cyriria.sdk.web.services;

import jp.cyriria.sdk.models.internal.AWSIdentity;
import jp.cyriria.sdk.web.HttpClient;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.json.JSONObject;

@EBean(scope = EBean.Scope.Singleton)
public class AWSIdentityService {

    @Bean
    protected HttpClient client;

    /**
     * A new identity: identity_id, identity_token, identity_token_duration (seconds).
     */
    public void create(ModelHttpResponseHandler<AWSIdentity> handler) {
        // An empty object rather than null, so the POST carries a JSON body.
        client.post("/aws/identities", new JSONObject(), AWSIdentity.class, handler);
    }
}
