/*
 * Lets Unity open the SDK's license screen. showLicenses parses a JSON object of string pairs into
 * a map, then, on the UI thread, invokes the SDK service's non-public showLicenses method through
 * reflection. The close or failure of that screen is relayed to the Unity object named by HANDLER,
 * and reflection errors are relayed there too, each as a DidFail message.
 */
package jp.cyriria.sdk.unity.services;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.HashMap;

import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.services.LicenseService_;
import jp.cyriria.sdk.services.interfaces.ILicenseService;

import org.json.JSONException;

public class LicenseService extends Service {

    /**
     * Name of the Unity GameObject that receives the DidClose and DidFail messages from this
     * class.
     */
    private static final String HANDLER = "LicenseHandler";

    public static void showLicenses(final String json) throws JSONException {
        callInUiThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                jp.cyriria.sdk.services.LicenseService_ service = jp.cyriria.sdk.services.LicenseService_.getInstance_(activity);
                // The anonymous TypeToken subclass keeps the generic type, so Gson builds a
                // HashMap<String, String> instead of a raw map.
                Type mapType = new TypeToken<HashMap<String, String>>() {}.getType();
                // Parsing runs before the try block, so only the three reflection exceptions
                // caught below are turned into DidFail messages.
                HashMap<String, String> licenseHashMap = new Gson().fromJson(json, mapType);
                try {
                    // showLicenses is not public on the SDK service, so it is called through reflection
                    Method showLicensesMethod = jp.cyriria.sdk.services.LicenseService.class.getDeclaredMethod("showLicenses", ILicenseService.LicenseHandler.class, HashMap.class);
                    // setAccessible lifts the Java access check so that invoke can reach the
                    // non-public method on the service instance.
                    showLicensesMethod.setAccessible(true);
                    showLicensesMethod.invoke(service, new ILicenseService.LicenseHandler() {
                        @Override
                        public void onClose() {
                            // An empty JSON object is sent, because closing the screen carries no
                            // data.
                            UnityPlayer.UnitySendMessage(HANDLER, "DidClose", "{}");
                        }

                        @Override
                        public void onFailure(SYError error) {
                            didFail(HANDLER, error);
                        }
                    }, licenseHashMap);
                } catch (NoSuchMethodException exception) {
                    // Thrown when no method with exactly these two parameter types is declared,
                    // for example if the SDK signature changes.
                    didFail(HANDLER, new SYError(exception, null));
                } catch (InvocationTargetException exception) {
                    // Wraps any exception that showLicenses itself threw while it ran.
                    didFail(HANDLER, new SYError(exception, null));
                } catch (IllegalAccessException exception) {
                    didFail(HANDLER, new SYError(exception, null));
                }
            }
        });
    }
}
