/*
 * Links the current user's Facebook or Twitter account and posts to it through a web-layer service
 * keyed by the platform's guid. Connecting opens a web view on a URL built from the platform's
 * base URL, application id and session id. Posting sends the content, and a failure with code
 * 10103 or 10005 starts a connect whose handler reposts the same content. Each post overwrites the
 * public postHandler and clears useWebView, while each connect sets connectHandler and useWebView,
 * so the fields hold whatever the latest call stored.
 */
package jp.cyriria.sdk.services;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import jp.cyriria.sdk.models.Delete;
import jp.cyriria.sdk.models.SNSResult;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.UserSNS;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.models.internal.WebViewIdentifier;
import jp.cyriria.sdk.services.interfaces.IPlatform;
import jp.cyriria.sdk.services.interfaces.ISNSService;
import jp.cyriria.sdk.sns.PostFacebook;
import jp.cyriria.sdk.sns.PostTwitter;
import jp.cyriria.sdk.web.ListHttpResponseHandler;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.json.JSONObject;

/**
 * SNS連携サービス
 */
@EBean(scope = EBean.Scope.Singleton)
public class SNSService implements ISNSService {

    private static final String TAG = "SNSService";

    /**
     * The web-layer service of the same simple name, written fully qualified because this class
     * shares that name; it performs the actual requests.
     */
    @Bean
    jp.cyriria.sdk.web.services.SNSService snsService;

    @Bean
    WebViewService webViewService;

    /**
     * Injects the Platform implementation behind IPlatform, which supplies the guid, base URL,
     * application id and session id read below.
     */
    @Bean(Platform.class)
    IPlatform platform;

    // sns types
    public static final String SNS_TYPE_GOOGLE  = "google";
    public static final String SNS_TYPE_FACEBOOK = "facebook";
    public static final String SNS_TYPE_TWITTER = "twitter";

    // sns status
    public static final String SNS_STATUS_SUCCESS = "success";
    public static final String SNS_STATUS_FAIL = "fail";

    /**
     * Set to true when a connect starts and back to false when any post starts, so it tells
     * whether the latest call went through the web view.
     */
    public boolean useWebView = false;
    /**
     * Holds only the handler of the most recent post, since each post overload replaces it.
     */
    public PostHandler postHandler;
    /**
     * Holds only the handler of the most recent connect, including connects started by a repost.
     */
    public ConnectHandler connectHandler;

    private static final String GOOGLE_AUTH_TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/userinfo.email";
    private static final String TWITTER_AUTH_TOKEN_TYPE = "com.twitter.android.oauth.token";

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    private static final String TWITTER_ACCOUNT_TYPE = "com.twitter.android.auth.login";

    /**
     * Asks for every SNS link of the user identified by the platform guid; the list goes straight
     * to the caller's handler.
     */
    public void getConnectedProviders(ListHttpResponseHandler<UserSNS> handler) {
        snsService.search(platform.getGuid(), handler);
    }

    /**
     * Fetches the Facebook link record for the current guid, with no handling here.
     */
    public void getFacebookInfo(ModelHttpResponseHandler<UserSNS> handler) {
        snsService.view(platform.getGuid(), SNS_TYPE_FACEBOOK, handler);
    }
    
    public void getTwitterInfo(ModelHttpResponseHandler<UserSNS> handler) {
        snsService.view(platform.getGuid(), SNS_TYPE_TWITTER, handler);
    }

    /**
     * Activityを指定して、Facebookアカウント連携を開始する
     * @param handler コールバック用のハンドラ
     */
    public void connectToFacebook(final Activity activity, final ConnectHandler handler) {
        // addWithWebView does not use the handler. The handler is kept only in
        // connectHandler, and the web view flow reports back through the return URL.
        connectHandler = handler;
        addWithWebView(activity, SNS_TYPE_FACEBOOK, handler);
    }

    /**
     * Activityを指定して、Twitterアカウント連携を開始する
     * @param handler コールバック用のハンドラ
     */
    public void connectToTwitter(final Activity activity, final ConnectHandler handler) {
        // Same as the Facebook variant: only the provider string in the URL differs.
        connectHandler = handler;
        addWithWebView(activity, SNS_TYPE_TWITTER, handler);
    }

    private void addWithWebView(final Activity activity, final String provider, final ConnectHandler handler) {
        // The flag is set before the view is requested, so it reads true even when the open is
        // skipped.
        useWebView = true;
        String return_url = "enishsdk://externalsconnecttoaction";
        // For base URL B, application id A, session S and provider "twitter" this is
        // B/externals/connectto/twitter?app_id=A&platform=android&session_id=S&return_url=
        // followed by return_url.
        final String connectUrl = platform.getBaseUrl() + "/externals/connectto/" + provider + "?app_id=" + platform.getApplicationId() + "&platform=android&session_id=" + platform.getSessionId() + "&return_url=" + return_url;
        // Opens under the fixed identifier 10007. If a view with that identifier is already open,
        // WebViewService.open only logs and nothing new is shown.
        // A post's reconnect starts here on the post's worker thread; the view opens on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The int array is passed through as the dialog's service types; closing is
                // allowed by the default overload.
                webViewService.open(WebViewIdentifier.SNS_CONNECTTO, connectUrl, new int[] { 2, 5 });
            }
        });
    }

	private void addWithNative(final Activity activity, final String provider, final ConnectHandler handler) {
		AccountManager am = AccountManager.get(activity);

		String accountType = "";
		String authTokenType = "";
		
		if (provider.equals(SNS_TYPE_GOOGLE)) {
			accountType = GOOGLE_ACCOUNT_TYPE;
			authTokenType = GOOGLE_AUTH_TOKEN_TYPE;
		} else if (provider.equals(SNS_TYPE_TWITTER)) {
			accountType = TWITTER_ACCOUNT_TYPE;
			authTokenType = TWITTER_AUTH_TOKEN_TYPE;
		} else {
			addWithWebView(activity, provider, handler);
			return;
		}
		
		am.getAuthTokenByFeatures(
				accountType,
				authTokenType,
				null, activity, null, null,
				new AccountManagerCallback<Bundle>() {

					@Override
					public void run(AccountManagerFuture<Bundle> future) {
						Bundle bnd = null;
						try {
							bnd = future.getResult();
							String authToken = bnd.getString(AccountManager.KEY_AUTHTOKEN);
							Log.i(TAG, "provider::" + provider + ", authToken::" + (authToken != null ? "****" : null));
							handler.onConnected();

						} catch (Exception e) {
							Log.e(TAG, "AccountManager Exception::" + e);
							addWithWebView(activity, provider, handler);
						}
					}

				}, null);
	}

    /**
     * Activityを指定して、Facebookにメッセージを投稿する
     *
     * @param message 投稿メッセージ
     * @param handler コールバック用のハンドラ
     */
    public void postToFacebook(final Activity activity, final String message, final PostHandler handler) {
        // Plain-message Facebook post, sharing postMessage with the Twitter variant.
        postMessage(activity, message, SNS_TYPE_FACEBOOK, handler);
    }

    /**
     * Activityを指定して、Twitterにメッセージを投稿する
     *
     * @param message 投稿メッセージ
     * @param handler コールバック用のハンドラ
     */
    public void postToTwitter(final Activity activity, final String message, final PostHandler handler) {
        postMessage(activity, message, SNS_TYPE_TWITTER, handler);
    }

    /**
     * 指定したソーシャルネットワークに対して、メッセージを投稿する。
     * @param activity Activity
     * @param message 投稿メッセージ
     * @param provider ソーシャルネットワーク(facebook or twitter)
     * @param handler コールバック用のハンドラ
     */
    private void postMessage(final Activity activity, final String message, final String provider, final PostHandler handler) {

        // Overwrites the shared postHandler and clears useWebView before the request.
        postHandler = handler;
        useWebView = false;

        // Read on every call, so a repost after reconnecting uses the guid current at that time.
        String guid = platform.getGuid();

        snsService.postMessage(guid, provider, message, new ModelHttpResponseHandler<SNSResult>() {
            @Override
            public void onSuccess(SNSResult model) {
                // onSuccess only means the request completed; the status in the body decides the
                // outcome.
                Log.i(TAG, "post is successful");
                // A success response with any status other than "success" is a failure.
                if (model.status.equals(SNS_STATUS_SUCCESS)) {
                    handler.onPost();
                } else {
                    handler.onFailure(new SYError(SYError.EXCEPTION, "Post has failed. status:" + model.status, new JSONObject()));
                }
            }
            @Override
            public void onFailure(SYError error) {
            	Log.i(TAG, "post is has failed");
                // Only these two codes start a reconnect; any other error goes to the caller
                // unchanged.
                if (error.getCode() == 10103 || error.getCode() == 10005) {
                    // 連携し直してから再投稿する
                    ConnectHandler connecthandler = new ConnectHandler() {
                        @Override
                        public void onConnected() {
                            // The repost passes this call's handler, so its result reaches the
                            // caller of this post. Each repost that again gets 10103 or 10005
                            // starts another reconnect, and nothing here counts attempts.
                            postMessage(activity, message, provider, handler);
                        }
                        @Override
                        public void onCancel() {
                        	// Canceling the reconnect ends the post with the canceled error
                        	// instead of retrying.
                        	handler.onFailure(ApplicationError.canceledError());
                        }
                        @Override
                        public void onFailure(final SYError error) {
                            handler.onFailure(error);
                        }
                    };
                    // For a provider string other than the two constants, neither connect starts
                    // and the handler receives no callback for this failure.
                    if (provider.equals(SNS_TYPE_FACEBOOK)) {
                        connectToFacebook(activity, connecthandler);
                    } else if (provider.equals(SNS_TYPE_TWITTER)) {
                        connectToTwitter(activity, connecthandler);
                    }
                } else {
                    handler.onFailure(error);
                }
            }
        });
    }

    /**
     * Facebookを解除する
     * @param handler コールバック用のハンドラ
     */
    public void disconnectFacebook(ModelHttpResponseHandler<Delete> handler) {
        // Removes the Facebook link for the current guid; the Delete result goes straight to the
        // caller.
        snsService.delete(platform.getGuid(), SNS_TYPE_FACEBOOK, handler);
    }

    /**
     * Twitterを解除する
     * @param handler コールバック用のハンドラ
     */
    public void disconnectTwitter(ModelHttpResponseHandler<Delete> handler) {
        // Same as disconnectFacebook, for the Twitter link.
        snsService.delete(platform.getGuid(), SNS_TYPE_TWITTER, handler);
    }
    

    /*****************************************************************
  	 Facebook
	******************************************************************/
    
    /**
     * Activityを指定して、Facebookにメッセージを投稿する
     * @param message 投稿メッセージ
     * @param handler コールバック用のハンドラ
     */
    public void postToFacebook(final Activity activity, final String message, String link, String picture,
			String name, String caption, String description, String actions,
			String place, String tags, String privacy,
			String objectAttachment, final PostHandler handler) {
		
    	// Packs the optional fields into a PostFacebook and goes through the same
    	// post-and-reconnect path as the model overload.
    	final PostFacebook post = new PostFacebook(message, link, picture, name, caption, description, actions,
    			place, tags, privacy, objectAttachment);
    	
    	postToFacebook(activity, post, handler);
	}
    
    /**
     * Activityを指定して、Twitterにメッセージを投稿する
     * @param message 投稿メッセージ
     * @param handler コールバック用のハンドラ
     */
	public void postToTwitter(final Activity activity, final String status, final String in_reply_to_status_id,
			final String possibly_sensitive, final String lat, final String lng, final String place_id,
			final String display_coordinates, final String trim_user,
			final String media_ids, final PostHandler handler) {
		
    	// Packs the optional fields into a PostTwitter and defers to the model overload below.
    	final PostTwitter post = new PostTwitter(status, in_reply_to_status_id, possibly_sensitive, lat, lng,
    			place_id, display_coordinates, trim_user, media_ids);
    	
    	postToTwitter(activity, post, handler);
	}
    
    /**
     * Activityを指定して、Facebookにメッセージを投稿する
     * @param handler コールバック用のハンドラ
     */
    public void postToFacebook(final Activity activity, final PostFacebook post, final PostHandler handler) {

        // Same shared-state updates as postMessage, so these posts also replace postHandler.
        postHandler = handler;
        useWebView = false;

        String guid = platform.getGuid();

        // Sends the whole PostFacebook; the response is handled the same way as in postMessage.
        snsService.postToFacebook(guid, post, new ModelHttpResponseHandler<SNSResult>() {
            @Override
            public void onSuccess(SNSResult model) {
                Log.i(TAG, "post is successful");
                if (model.status.equals(SNS_STATUS_SUCCESS)) {
                    handler.onPost();
                } else {
                    handler.onFailure(new SYError(SYError.EXCEPTION, "Post has failed. status:" + model.status, new JSONObject()));
                }
            }
            @Override
            public void onFailure(SYError error) {
            	Log.i(TAG, "post is has failed");
                if (error.getCode() == 10103 || error.getCode() == 10005) {
                    // 連携し直してから再投稿する
                    ConnectHandler connecthandler = new ConnectHandler() {
                        @Override
                        public void onConnected() {
                            // Reposts the same PostFacebook object, so every field from the first
                            // attempt is sent again.
                            postToFacebook(activity, post, handler);
                        }
                        @Override
                        public void onCancel() {
                        	handler.onFailure(ApplicationError.canceledError());
                        }
                        @Override
                        public void onFailure(final SYError error) {
                            handler.onFailure(error);
                        }
                    };
                    
                     // The provider is fixed here, so the reconnect always targets Facebook.
                     connectToFacebook(activity, connecthandler);
                } else {
                    handler.onFailure(error);
                }
            }
        });
    }
    
    /*****************************************************************
 	 Twitter
	******************************************************************/
    
    /**
     * Activityを指定して、Twitterにメッセージを投稿する
     * @param handler コールバック用のハンドラ
     */
    public void postToTwitter(final Activity activity, final PostTwitter post, final PostHandler handler) {

        postHandler = handler;
        useWebView = false;

        String guid = platform.getGuid();

        // Same flow as the Facebook overload, with the PostTwitter sent to the Twitter endpoint.
        snsService.postToTwitter(guid, post, new ModelHttpResponseHandler<SNSResult>() {
            @Override
            public void onSuccess(SNSResult model) {
                Log.i(TAG, "post is successful");
                if (model.status.equals(SNS_STATUS_SUCCESS)) {
                    handler.onPost();
                } else {
                    handler.onFailure(new SYError(SYError.EXCEPTION, "Post has failed. status:" + model.status, new JSONObject()));
                }
            }
            @Override
            public void onFailure(SYError error) {
            	Log.i(TAG, "post is has failed");
                if (error.getCode() == 10103 || error.getCode() == 10005) {
                    // 連携し直してから再投稿する
                    ConnectHandler connecthandler = new ConnectHandler() {
                        @Override
                        public void onConnected() {
                            // Reposts the same PostTwitter object once the account is linked
                            // again.
                            postToTwitter(activity, post, handler);
                        }
                        @Override
                        public void onCancel() {
                        	handler.onFailure(ApplicationError.canceledError());
                        }
                        @Override
                        public void onFailure(final SYError error) {
                            handler.onFailure(error);
                        }
                    };
                    
                     // The reconnect always targets Twitter here.
                     connectToTwitter(activity, connecthandler);
                } else {
                    handler.onFailure(error);
                }
            }
        });
    }

}
