/*
 * Bridges Unity social network requests to the SDK's SNSService_ and reports every outcome to the
 * Unity object named by HANDLER. Queries, posts and disconnects run on the shared background
 * thread, while the two connect calls run on the UI thread and also pass the current activity.
 * Connect and post successes bring no data from the SDK, so each builds an SNSResult from {status:
 * success}. List and model results are sent as their own JSON, and every failure, a cancelled
 * connect included, arrives as DidFail.
 */
package jp.cyriria.sdk.unity.services;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.cyriria.sdk.models.Delete;
import jp.cyriria.sdk.models.ModelList;
import jp.cyriria.sdk.models.SNSResult;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.UserSNS;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.services.SNSService_;
import jp.cyriria.sdk.services.interfaces.ISNSService;
import jp.cyriria.sdk.sns.PostFacebook;
import jp.cyriria.sdk.sns.PostTwitter;
import jp.cyriria.sdk.web.ListHttpResponseHandler;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin from Unity to Android SDK.
 * SnsService
 */
public class SnsService extends Service {

    /**
     * Name of the Unity GameObject; the post callbacks also use it as their log tag.
     */
    private static final String HANDLER = "SnsHandler";
    
    /**
     * Fetches the user's connected SNS accounts and sends them to Unity as DidConnectedProviders.
     */
    public static void getConnectedProviders() {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                SNSService_ service = SNSService_.getInstance_(activity);
                // The list handler receives a ModelList, so the result goes through the ModelList
                // overload of didSuccess.
                service.getConnectedProviders(new ListHttpResponseHandler<UserSNS>() {
                    @Override
                    public void onSuccess(ModelList<UserSNS> list) {
                        didSuccess(HANDLER, "DidConnectedProviders", list);
                    }
                    
                    @Override
                    public void onFailure(SYError error) {
                        didFail(HANDLER, error);
                    }
                });
            }
        });
    }

    /**
     * Requests the Facebook account linked to the user. The UserSNS model is forwarded as-is, so a
     * null model reaches Unity as {}.
     */
    public static void getFacebookInfo() {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                SNSService_ service = SNSService_.getInstance_(activity);
                service.getFacebookInfo(new ModelHttpResponseHandler<UserSNS>() {
                    @Override
                    public void onSuccess(UserSNS model) {
                       didSuccess(HANDLER, "DidGetFacebookInfo", model);
                    }
                    
                    @Override
                    public void onFailure(SYError error) {
                        didFail(HANDLER, error);
                    }
                });
            }            
        }); 
    }
    
    /**
     * Twitter counterpart of getFacebookInfo, reported as DidGetTwitterInfo.
     */
    public static void getTwitterInfo() {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                SNSService_ service = SNSService_.getInstance_(activity);
                service.getTwitterInfo(new ModelHttpResponseHandler<UserSNS>() {
                    @Override
                    public void onSuccess(UserSNS model) {
                        didSuccess(HANDLER, "DidGetTwitterInfo", model);
                    }
                    
                    @Override
                    public void onFailure(SYError error) {
                        didFail(HANDLER, error);
                    }
                });
            }
        });
        
    }
    
    /**
     * Unlike the queries, this runs on the UI thread and hands the current activity to the SDK
     * together with the connect handler.
     */
    public static void connectToFacebook() {
        callInUiThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                SNSService_ service = SNSService_.getInstance_(activity);
                service.connectToFacebook(activity, new ISNSService.ConnectHandler() {
                    @Override
                    public void onConnected() {
                        // The default SNSResult is created first, so if building the status object
                        // throws, that empty result is still sent and Unity still gets
                        // DidConnectToFacebook.
                        SNSResult model = new SNSResult();
                        JSONObject object = new JSONObject();
                        try {
                            object.put("status", "success");
                            model = new SNSResult(object);
                        } catch (JSONException exception) {
                            exception.printStackTrace();
                        }
                        didSuccess(HANDLER, "DidConnectToFacebook", model);
                    }
                    
                    // A cancelled connect is reported through DidFail with the SDK's canceled
                    // error, not through didCancel, so Unity tells it apart only by the error's
                    // code.
                    @Override
                    public void onCancel() {
                        didFail(HANDLER, ApplicationError.canceledError());
                    }
                    
                    @Override
                    public void onFailure(SYError error) {
                        didFail(HANDLER, error);
                    }
                });
            }
        });
    }
    
    /**
     * Mirrors connectToFacebook for Twitter. It uses the same UI-thread dispatch, the same status
     * object and the same DidFail path for both cancel and failure, and sends DidConnectToTwitter
     * on success.
     */
    public static void connectToTwitter() {
        callInUiThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                SNSService_ service = SNSService_.getInstance_(activity);
                service.connectToTwitter(activity, new ISNSService.ConnectHandler() {
                    @Override
                    public void onConnected() {
                       SNSResult model = new SNSResult();
                       JSONObject object = new JSONObject();
                       try {
                           object.put("status", "success");
                           model = new SNSResult(object);
                       } catch (JSONException exception) {
                           exception.printStackTrace();
                       }
                       didSuccess(HANDLER, "DidConnectToTwitter", model);
                    }
                    
                    @Override
                    public void onCancel() {
                        didFail(HANDLER, ApplicationError.canceledError());
                    }
                    
                    @Override
                    public void onFailure(SYError error) {
                        didFail(HANDLER, error);
                    }
                });
            }
        });
    }
    
    /**
     * Plain-text Facebook post on the background thread, passing the activity along. Success
     * builds the {status: success} result and sends DidPostToFacebook.
     */
    public static void postToFacebook(final String message) {        
    	callInThread(new ServiceCommand() {
            @Override
            public void execute() {
            	
            	Activity activity = UnityPlayer.currentActivity;                
                SNSService_ service = SNSService_.getInstance_(activity);
                service.postToFacebook(activity, message, new ISNSService.PostHandler() {
                    @Override
                    public void onPost() {
                       Log.d(HANDLER, "Message has been posted to facebook ");
                       
                       SNSResult model = new SNSResult();
                       JSONObject object = new JSONObject();
                       try {
                           object.put("status", "success");
                           model = new SNSResult(object);
                       } catch (JSONException exception) {
                           exception.printStackTrace();
                       }
                       didSuccess(HANDLER, "DidPostToFacebook", model);
                    }
                    
                    @Override
                    public void onFailure(SYError error) {
                        didFail(HANDLER, error);
                    }
                });
            }
        });
    }
    
    /**
     * Plain-text Twitter post. It reports on DidPostToTwitter, the same callback the detailed
     * overload uses, so Unity cannot tell the two apart from the message.
     */
    public static void postToTwitter(final String message) {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                
                Activity activity = UnityPlayer.currentActivity;
                SNSService_ service = SNSService_.getInstance_(activity);
                service.postToTwitter(activity, message, new ISNSService.PostHandler() {
                    @Override
                    public void onPost() {
                       Log.d(HANDLER, "Message has been posted to twitter ");
                       
                       SNSResult model = new SNSResult();
                       JSONObject object = new JSONObject();
                       try {
                           object.put("status", "success");
                           model = new SNSResult(object);
                       } catch (JSONException exception) {
                           exception.printStackTrace();
                       }
                       didSuccess(HANDLER, "DidPostToTwitter", model);
                    }
                    
                    @Override
                    public void onFailure(SYError error) {
                        didFail(HANDLER, error);
                    }
                });
            }
        });
    }
    
    /**
     * Unlinks Facebook; the SDK's Delete model is forwarded as JSON with DidDisconnectFacebook, or
     * as {} if it is null.
     */
    public static void disconnectFacebook() {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                SNSService_ service = SNSService_.getInstance_(activity);
                service.disconnectFacebook(new ModelHttpResponseHandler<Delete>() {
                    @Override
                    public void onSuccess(Delete model) {
                        didSuccess(HANDLER, "DidDisconnectFacebook", model);
                    }
                    
                    @Override
                    public void onFailure(SYError error) {
                        didFail(HANDLER, error);
                    }
                });
            }
        });        
    }
    
    /**
     * Same as disconnectFacebook but for Twitter, reported as DidDisconnectTwitter.
     */
    public static void disconnectTwitter() {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                SNSService_ service = SNSService_.getInstance_(activity);
                service.disconnectTwitter(new ModelHttpResponseHandler<Delete>() {
                    @Override
                    public void onSuccess(Delete model) {
                        didSuccess(HANDLER, "DidDisconnectTwitter", model);
                    }
                    
                    @Override
                    public void onFailure(SYError error) {
                        didFail(HANDLER, error);
                    }
                });
            }
        });
    }
    
    /**
     * Detailed tweet: every field arrives from Unity as a string, including coordinates and flags.
     * All nine are packed unchanged into a PostTwitter by position, so this parameter order must
     * match that constructor's order.
     */
    public static void postToTwitter(final String status, final String inReplyId, final String possiblySensitive,
                                     final String lat, final String lng, final String placeId, final String displayCoordinates,
                                     final String trimUser, final String mediaIds) {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                SNSService_ service = SNSService_.getInstance_(activity);
                service.postToTwitter(activity,
            		  new PostTwitter(status,
							inReplyId,
							possiblySensitive,
							lat,
							lng,
							placeId,
							displayCoordinates,
							trimUser,
							mediaIds),
                              
                      new ISNSService.PostHandler() {
                        @Override
                        public void onPost() {
                            Log.d(HANDLER, "Message has been posted to twitter ");
                            // As in the other success paths, the fallback SNSResult covers a
                            // JSONException while building the status object.
                            SNSResult model = new SNSResult();
                            JSONObject object = new JSONObject();
                            try {
                                object.put("status", "success");
                                model = new SNSResult(object);
                            } catch (JSONException exception) {
                                exception.printStackTrace();
                            }
                            didSuccess(HANDLER, "DidPostToTwitter", model);
                        }
                        
                        @Override
                        public void onFailure(SYError error) {
                            didFail(HANDLER, error);
                        }
                    });
            }
        });
    }
    
    /**
     * Detailed Facebook post: eleven string fields, from message to objectAttachment, go by
     * position into PostFacebook. Adding or reordering a parameter therefore means changing both
     * lists together.
     */
    public static void postToFacebook(final String message, final String link, final String picture,
                                      final String name, final String caption, final String description,
                                      final String actions, final String place, final String tags,
                                      final String privacy, final String objectAttachment) {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                SNSService_ service = SNSService_.getInstance_(activity);
                service.postToFacebook(activity,
                                       new PostFacebook(message,
		                                                link,
		                                                picture,
		                                                name,
		                                                caption,
		                                                description,
		                                                actions,
		                                                place,
		                                                tags,
		                                                privacy,
		                                                objectAttachment),
		                                                
		                       new ISNSService.PostHandler() {
                           @Override
                           public void onPost() {
                               Log.d(HANDLER, "Message has been posted to facebook ");
                               // Same fallback as the other success paths: the default SNSResult
                               // is sent if building the status object throws.
                               SNSResult model = new SNSResult();
                               JSONObject object = new JSONObject();
                               try {
                                   object.put("status", "success");
                                   model = new SNSResult(object);
                               } catch (JSONException exception) {
                                   exception.printStackTrace();
                               }
                               // Shares the DidPostToFacebook callback with the plain-text
                               // overload.
                               didSuccess(HANDLER, "DidPostToFacebook", model);
                           }
                            
                           @Override
                           public void onFailure(SYError error) {
                               didFail(HANDLER, error);
                           }
                       });
            }
        });
    }
    
}
