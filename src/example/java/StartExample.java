/*
 * Runs the device authorization flow under Robolectric against a stub API server started here, and
 * prints each message the SDK sends to Unity. The activity is built and Platform initialised
 * before the HTTP client is pointed at the stub and authorization starts. Messages are then polled
 * from UnityPlayer.messages. Nothing is asserted, so a missing answer is only printed.
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import jp.cyriria.sdk.unity.activities.CustomActivity;
import jp.cyriria.sdk.unity.services.AuthorizationService;
import jp.cyriria.sdk.unity.services.Platform;
import jp.cyriria.sdk.web.HttpClient_;
import jp.cyriria.stubs.PlatformApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does Unity's part and no more. Run it with `mvn -B test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        PlatformApiServer server = PlatformApiServer.start();
        try {
            // Robolectric starts AbstractApplication and CustomActivity from the manifest.
            Robolectric.buildActivity(CustomActivity.class).setup();
            Platform.init();
            HttpClient_.getInstance_(UnityPlayer.currentActivity).setDefaultBaseUrl(server.getBaseUrl());

            AuthorizationService.authorizeWithDevice("ja");

            int printed = 0;
            boolean answered = false;
            // Fifteen-second deadline, so the test ends even if AuthorizationHandler never
            // answers.
            long end = System.currentTimeMillis() + 15000;
            while (!answered && System.currentTimeMillis() < end) {
                // Runs the tasks waiting on the main looper, so callbacks posted there can add
                // their messages.
                shadowOf(Looper.getMainLooper()).idle();
                synchronized (UnityPlayer.messages) {
                    // printed carries over between rounds, so each message is printed once.
                    for (; printed < UnityPlayer.messages.size(); printed++) {
                        String[] message = UnityPlayer.messages.get(printed);
                        System.out.println("Unity received " + message[0] + "." + message[1] + ": " + message[2]);
                        // |= keeps answered true once set, and the rest of the batch is still
                        // printed.
                        answered |= message[0].equals("AuthorizationHandler");
                    }
                    // wait must hold the list's monitor. It gives the lock up for at most 50 ms so
                    // others can add messages.
                    UnityPlayer.messages.wait(50);
                }
            }
            if (!answered) {
                System.out.println("Unity received no answer from AuthorizationHandler");
            }
        } finally {
            // In finally, so the stub server stops even when a step throws.
            server.stop();
        }
    }
}
