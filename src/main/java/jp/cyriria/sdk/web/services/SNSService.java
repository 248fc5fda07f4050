/*
 * Calls the user's SNS link endpoints through the shared HttpClient. Each public method builds a
 * path under /users/{guid}/sns, adds a JSON body where it needs one, and hands the typed result to
 * the caller's handler. The three posting methods go through one private post helper, which
 * appends /posts to the provider's path. If the JSON body can't be built, the error goes to the
 * same handler's onFailure rather than being thrown.
 */
package jp.cyriria.sdk.web.services;

import android.net.Uri;

import jp.cyriria.sdk.models.Delete;
import jp.cyriria.sdk.models.SNSResult;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.UserSNS;
import jp.cyriria.sdk.sns.PostFacebook;
import jp.cyriria.sdk.sns.PostTwitter;
import jp.cyriria.sdk.web.HttpClient;
import jp.cyriria.sdk.web.ListHttpResponseHandler;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's linked SNS providers (facebook, twitter) and posts through them. Posting through a
 * provider that isn't linked fails with 10103.
 */
@EBean(scope = EBean.Scope.Singleton)
public class SNSService {

    /**
     * Set by SNSService_.init_ to HttpClient_'s shared instance; every request in this class goes
     * through it.
     */
    @Bean
    protected HttpClient client;

    /**
     * Lists the user's linked providers as UserSNS models, with no query parameters.
     */
    public void search(String guid, ListHttpResponseHandler<UserSNS> handler) {
        client.getList(path(guid), null, UserSNS.class, handler);
    }

    public void view(String guid, String provider, ModelHttpResponseHandler<UserSNS> handler) {
        client.get(path(guid, provider), null, UserSNS.class, handler);
    }

    /**
     * Sends {"message": message} to the provider's posts endpoint; for example, guid "u1" and
     * provider "twitter" post to /users/u1/sns/twitter/posts.
     */
    public void postMessage(String guid, String provider, String message, ModelHttpResponseHandler<SNSResult> handler) {
        try {
            JSONObject body = new JSONObject();
            body.put("message", message);
            post(guid, provider, body, handler);
        } catch (JSONException e) {
            // A JSON failure reaches the handler as an SYError with an empty JSON payload, and no
            // request is sent.
            handler.onFailure(new SYError(e, new JSONObject()));
        }
    }

    public void postToFacebook(String guid, PostFacebook post, ModelHttpResponseHandler<SNSResult> handler) {
        try {
            // The provider name is fixed here; the body is whatever PostFacebook.toJSON builds.
            post(guid, "facebook", post.toJSON(), handler);
        } catch (JSONException e) {
            handler.onFailure(new SYError(e, new JSONObject()));
        }
    }

    public void postToTwitter(String guid, PostTwitter post, ModelHttpResponseHandler<SNSResult> handler) {
        try {
            post(guid, "twitter", post.toJSON(), handler);
        } catch (JSONException e) {
            handler.onFailure(new SYError(e, new JSONObject()));
        }
    }

    /**
     * Unlinks the provider.
     */
    public void delete(String guid, String provider, ModelHttpResponseHandler<Delete> handler) {
        client.delete(path(guid, provider), null, Delete.class, handler);
    }

    private void post(String guid, String provider, JSONObject body, ModelHttpResponseHandler<SNSResult> handler) {
        // Every post lands on the provider's path plus /posts and is read back as an SNSResult.
        client.post(path(guid, provider) + "/posts", body, SNSResult.class, handler);
    }

    /**
     * Uri.encode escapes the guid, so characters such as '/' or spaces cannot split the path into
     * extra segments.
     */
    private static String path(String guid) {
        return "/users/" + Uri.encode(guid) + "/sns";
    }

    /**
     * For example, guid "a b" with provider "facebook" gives /users/a%20b/sns/facebook.
     */
    private static String path(String guid, String provider) {
        return path(guid) + "/" + Uri.encode(provider);
    }
}
