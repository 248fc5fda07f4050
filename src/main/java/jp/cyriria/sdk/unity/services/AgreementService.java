package jp.cyriria.sdk.unity.services;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.cyriria.sdk.models.Agreement;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.services.AgreementService_;
import jp.cyriria.sdk.services.interfaces.IAgreementService;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

/**
 * Unity bridge for agreement documents. All replies go to the Unity object named by HANDLER.
 */
public class AgreementService extends Service {

    private static final String HANDLER = "AgreementHandler";

    /**
     * The fetch methods go through callInThread and reply with "DidGet" and the model. Failures go
     * to didFail.
     */
    public static void getUsePolicy() {

        callInThread(new ServiceCommand() {
            @Override
            public void execute() {

                // The activity is read inside execute, so it is the current activity when the
                // command runs, not when it was queued.
                Activity activity = UnityPlayer.currentActivity;
                final AgreementService_ service = AgreementService_.getInstance_(activity);

                service.getUsePolicy(new ModelHttpResponseHandler<Agreement>() {
                    @Override
                    public void onSuccess(Agreement model) {
                        // All four fetch methods use the same "DidGet" callback, so Unity cannot
                        // tell which document arrived. Overlapping requests are indistinguishable
                        // on the Unity side.
                        didSuccess(HANDLER, "DidGet", model);
                    }
                    @Override
                    public void onFailure(SYError error) {
                        didFail(HANDLER, error);
                    }
                });
            }
        });
    }

    public static void getTradeLaw() {

        callInThread(new ServiceCommand() {
            @Override
            public void execute() {

                Activity activity = UnityPlayer.currentActivity;
                final AgreementService_ service = AgreementService_.getInstance_(activity);

                service.getTradeLaw(new ModelHttpResponseHandler<Agreement>() {
                    @Override
                    public void onSuccess(Agreement model) {
                        didSuccess(HANDLER, "DidGet", model);
                    }
                    @Override
                    public void onFailure(SYError error) {
                        didFail(HANDLER, error);
                    }
                });
            }
        });
    }

    public static void getCurrency() {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {

                Activity activity = UnityPlayer.currentActivity;
                final AgreementService_ service = AgreementService_.getInstance_(activity);

                service.getCurrency(new ModelHttpResponseHandler<Agreement>() {
                    @Override
                    public void onSuccess(Agreement model) {
                        didSuccess(HANDLER, "DidGet", model);
                    }
                    @Override
                    public void onFailure(SYError error) {
                        didFail(HANDLER, error);
                    }
                });
            }
        });
    }

    public static void getPrivacyPolicy() {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {

                Activity activity = UnityPlayer.currentActivity;
                final AgreementService_ service = AgreementService_.getInstance_(activity);

                Log.w("getPrivacyPolicy", "call");
                service.getPrivacyPolicy(new ModelHttpResponseHandler<Agreement>() {
                    @Override
                    public void onSuccess(Agreement model) {
                        Log.w("getPrivacyPolicy", "success");
                        didSuccess(HANDLER, "DidGet", model);
                    }
                    @Override
                    public void onFailure(SYError error) {
                        Log.w("getPrivacyPolicy", "fail");
                        didFail(HANDLER, error);
                    }
                });
            }
        });
    }

    /**
     * The show methods go through callInUiThread because they open a screen. Closing it sends
     * "DidClose" with an empty JSON object, so the Unity receiver must accept "{}".
     */
    public static void showUsePolicy() {
        callInUiThread(new ServiceCommand() {
            @Override
            public void execute() {

                Activity activity = UnityPlayer.currentActivity;
                final AgreementService_ service = AgreementService_.getInstance_(activity);

                service.showUsePolicy(new IAgreementService.AgreementHandler() {

                    @Override
                    public void onClose() {
                        // A constant payload: closing reports no data beyond the event itself.
                        UnityPlayer.UnitySendMessage(HANDLER, "DidClose", "{}");
                    }

                    @Override
                    public void onFailure(SYError error) {
                        didFail(HANDLER, error);
                    }
                });
            }
        });
    }

    public static void showTradeLaw() {
        callInUiThread(new ServiceCommand() {
            @Override
            public void execute() {

                Activity activity = UnityPlayer.currentActivity;
                final AgreementService_ service = AgreementService_.getInstance_(activity);

                service.showTradeLaw(new IAgreementService.AgreementHandler() {

                    @Override
                    public void onClose() {
                        UnityPlayer.UnitySendMessage(HANDLER, "DidClose", "{}");
                    }

                    @Override
                    public void onFailure(SYError error) {
                        didFail(HANDLER, error);
                    }
                });
            }
        });
    }

    public static void showCurrency() {
        callInUiThread(new ServiceCommand() {
            @Override
            public void execute() {

                Activity activity = UnityPlayer.currentActivity;
                final AgreementService_ service = AgreementService_.getInstance_(activity);

                service.showCurrency(new IAgreementService.AgreementHandler() {

                    @Override
                    public void onClose() {
                        UnityPlayer.UnitySendMessage(HANDLER, "DidClose", "{}");
                    }

                    @Override
                    public void onFailure(SYError error) {
                        didFail(HANDLER, error);
                    }
                });
            }
        });
    }

    public static void showPrivacyPolicy() {
        callInUiThread(new ServiceCommand() {
            @Override
            public void execute() {

                Activity activity = UnityPlayer.currentActivity;
                final AgreementService_ service = AgreementService_.getInstance_(activity);

                service.showPrivacyPolicy(new IAgreementService.AgreementHandler() {

                    @Override
                    public void onClose() {
                        UnityPlayer.UnitySendMessage(HANDLER, "DidClose", "{}");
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
