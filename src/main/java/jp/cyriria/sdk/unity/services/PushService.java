/*
 * Bridges Unity push requests to the SDK on the shared background thread. register checks the
 * device and manifest with GCMRegistrar. When no registration id is stored, it starts a GCM
 * registration with the platform's sender id. Otherwise it hands the stored id to asyncRegister,
 * which sends it to the server and reports DidRegister or DidFail to the Unity object named by
 * HANDLER. Local notifications are scheduled and cancelled through PushService_ by an integer tag.
 */
package jp.cyriria.sdk.unity.services;

import android.app.Activity;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

import jp.cyriria.sdk.models.PushToken;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.services.Platform_;
import jp.cyriria.sdk.services.PushService_;
import jp.cyriria.sdk.services.interfaces.IPlatform;
import jp.cyriria.sdk.services.interfaces.IPushService;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;
import jp.cyriria.sdk.web.services.PushTokensService;
import jp.cyriria.sdk.web.services.PushTokensService_;

/**
 * Plugin from Unity to Android SDK.
 * PushService
 */
public class PushService extends Service {

    private static final String TAG = "UnityPushService";
    private static final String HANDLER = "PushHandler";
    
    public static void register(final int notificationTypes) {
        callInThread(new ServiceCommand() {
           @Override
            public void execute() {
               
               	Activity activity = UnityPlayer.currentActivity;
                IPlatform platform = Platform_.getInstance_(activity);
            
	        	// These checks throw when the device or the app manifest cannot use GCM, which
	        	// ends execute before any registration starts.
	        	GCMRegistrar.checkDevice(activity);
	       		GCMRegistrar.checkManifest(activity);
		        String regId = GCMRegistrar.getRegistrationId(activity);
		        
	         	// An empty id means none is stored yet; a new registration is started, and this
	         	// method sends nothing to Unity in that case.
	         	if (regId.equals("")) {
	            	GCMRegistrar.register(activity, platform.getGcmSenderId());
	            } else {
                    asyncRegister(regId);
	            }
	        
            }
        });
    }

    /**
     * Package-private, so other classes in this package can also pass it a registration id. It
     * sends the id together with the platform's guid and credential to the push tokens service.
     * The returned PushToken becomes the JSON body of DidRegister.
     */
    static void asyncRegister(final String registerId) {
        Activity activity = UnityPlayer.currentActivity;

        PushTokensService pushTokensService = PushTokensService_.getInstance_(activity);
        IPlatform platform = Platform_.getInstance_(activity);

        pushTokensService.create(platform.getGuid(), platform.getCredential(), registerId,
                new ModelHttpResponseHandler<PushToken>() {
                 @Override
                 public void onSuccess(PushToken pushToken) {
                     Log.i(TAG, "register is successful");
                     didSuccess(HANDLER, "DidRegister", pushToken);
                 } 
                                     
                 @Override
                 public void onFailure(SYError error) {
                     Log.i(TAG, "register is failure");
                     didFail(HANDLER, error);
                 }
             }
        );
    }
    
    /**
     * The log line runs on the calling thread, while the scheduling itself runs later on the
     * background thread; message, interval, sound and tag are passed on unchanged.
     */
    public static void scheduleLocalNotification(final String message, final int interval, final String sound, final int tag) {
    	Log.i(TAG, "notify local");
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
            	Activity activity = UnityPlayer.currentActivity;
            	IPushService service = PushService_.getInstance_(activity);
         		service.scheduleLocalNotification(message, interval, sound, tag);
            }
        });
    }
    
    /**
     * Passes the integer tag to the SDK on the background thread; no result is sent to Unity.
     */
    public static void cancelLocalNotification(final int tag) {
    	Log.i(TAG, "cancel");
        callInThread(new ServiceCommand() {
        	@Override
        	public void execute() {
            	Activity activity = UnityPlayer.currentActivity;
            	IPushService service = PushService_.getInstance_(activity);
            	service.cancelLocalNotification(tag);
        	}
        });
    }
}
