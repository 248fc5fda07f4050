package jp.cyriria.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jp.cyriria.sdk.services.WebViewService;
import jp.cyriria.sdk.services.actionlog.AWSKinesis;
import jp.cyriria.sdk.services.interfaces.IActionLogService;
import jp.cyriria.sdk.unity.activities.CustomActivity;
import jp.cyriria.sdk.unity.services.Platform;
import jp.cyriria.sdk.utilities.DynR;
import jp.cyriria.sdk.utilities.WebViewDialog;
import jp.cyriria.sdk.web.HttpClient_;
import jp.cyriria.stubs.PlatformApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays Unity's part, as the start does: the API stand-in on 127.0.0.1, CustomActivity launched
 * with AbstractApplication from the manifest, Platform.init, the client pointed at the stand-in.
 * The SDK's singletons are static, so each test first drops those a previous test built.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /** The device's Android ID. */
    protected static final String ANDROID_ID = "9774d56d682e549c";
    protected PlatformApiServer server;
    protected ActivityController<CustomActivity> controller;
    protected CustomActivity activity;

    @Before
    public void startApp() throws Exception {
        resetStatics();
        server = PlatformApiServer.start();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        controller = Robolectric.buildActivity(CustomActivity.class).setup();
        activity = controller.get();
        Platform.init();
        HttpClient_.getInstance_(activity).setDefaultBaseUrl(server.getBaseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void resetStatics() throws Exception {
        List<Path> classes;
        try (Stream<Path> walk = Files.walk(new File("target/classes/jp/cyriria").toPath())) {
            classes = walk.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList());
        }
        for (Path path : classes) {
            String name = new File("target/classes").toPath().relativize(path).toString()
                    .replace(".class", "").replace(File.separatorChar, '.');
            for (Field field : Class.forName(name).getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
                        && Arrays.asList("instance_", "instance").contains(field.getName())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        Field dialogs = WebViewService.class.getDeclaredField("webViewDialogMap");
        dialogs.setAccessible(true);
        ((java.util.Map<?, ?>) dialogs.get(null)).clear();
        Field status = AWSKinesis.class.getDeclaredField("sendableStatus");
        status.setAccessible(true);
        status.set(null, IActionLogService.SendableStatus.UNKNOWN);
        AWSKinesis.isInitializing = false;
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
    }

    /** Runs what waits on the main thread, as Android's main loop would. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Also lets animations (a web view's slide in and out) run to their end. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The web view dialog open under the identifier, or null. */
    protected static WebViewDialog dialog(int identifier) throws Exception {
        Field dialogs = WebViewService.class.getDeclaredField("webViewDialogMap");
        dialogs.setAccessible(true);
        return ((java.util.Map<Integer, WebViewDialog>) dialogs.get(null)).get(identifier);
    }

    protected static WebView webView(WebViewDialog dialog) {
        return dialog.findViewById(DynR.id(dialog.getContext(), "webView"));
    }

    /** Plays the page of the dialog under the identifier: it goes to the URL, as a link would. */
    protected static boolean pageGoesTo(int identifier, String url) throws Exception {
        WebView view = webView(dialog(identifier));
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    /**
     * Waits up to ten seconds for Unity to receive gameObject.method, running the main thread
     * meanwhile, and takes that message (the oldest one) out of the list.
     */
    protected static String awaitMessage(String gameObject, String method) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            synchronized (UnityPlayer.messages) {
                for (Iterator<String[]> it = UnityPlayer.messages.iterator(); it.hasNext(); ) {
                    String[] message = it.next();
                    if (message[0].equals(gameObject) && message[1].equals(method)) {
                        it.remove();
                        return message[2];
                    }
                }
                UnityPlayer.messages.wait(20);
            }
        }
        synchronized (UnityPlayer.messages) {
            fail("Unity got no " + gameObject + "." + method + "; it got "
                    + UnityPlayer.messages.stream().map(Arrays::toString).collect(Collectors.toList()));
        }
        return null;
    }
}
