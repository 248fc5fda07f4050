/*
 * Exercises the Unity bridge's sign-in calls against the stub platform server and checks the
 * messages sent to AuthorizationHandler: DidAuthorize with session data, DidFail with an error
 * code, and DidAccountSetting. It covers device sign-in and its hashed Android id, thread cleanup,
 * server errors, reset, transfer codes, the web sign-in dialogs with their load and return URLs,
 * and account settings. pageGoesTo sends a dialog's page to an enishsdk return URL, which ends the
 * flow. Tests idle after each dialog result so the dialog is gone before the next call.
 */
package jp.cyriria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Build;
import android.view.KeyEvent;

import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.services.Platform_;
import jp.cyriria.sdk.unity.services.AuthorizationService;
import jp.cyriria.sdk.unity.services.Platform;
import jp.cyriria.sdk.utilities.DynR;
import jp.cyriria.sdk.utilities.WebViewDialog;
import jp.cyriria.sdk.web.HttpClient_;
import jp.cyriria.sdk.web.SimpleSHA1;
import jp.cyriria.stubs.PlatformApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class AuthorizationTest extends SdkTestBase {
    private static final String HANDLER = "AuthorizationHandler";
    /**
     * Sandbox web host that each dialog URL in these tests starts with.
     */
    private static final String WEB = "https://www-sbjp.example";

    /**
     * authorized and failure wait for the next DidAuthorize or DidFail message and parse its JSON
     * body.
     */
    private static JSONObject authorized() throws Exception {
        return new JSONObject(awaitMessage(HANDLER, "DidAuthorize"));
    }

    private static JSONObject failure() throws Exception {
        return new JSONObject(awaitMessage(HANDLER, "DidFail"));
    }

    /**
     * The last URL loaded by the web view of the dialog with this identifier.
     */
    private static String loadedUrl(int identifier) throws Exception {
        return shadowOf(webView(dialog(identifier))).getLastLoadedUrl();
    }

    @Test
    public void deviceSignInCreatesTheUnknownDeviceThenFindsIt() throws Exception {
        // The first call makes the server create a user for this unknown device; the second must
        // find that same user by guid.
        AuthorizationService.authorizeWithDevice("ja");
        JSONObject first = authorized();
        assertFalse(first.getString("session_id").isEmpty());

        AuthorizationService.authorizeWithDevice("ja");
        JSONObject second = authorized();
        assertEquals(first.getString("guid"), second.getString("guid"));
    }

    @Test
    public void eachSignInSendsTheSameHashedAndroidId() throws Exception {
        String abi = Build.CPU_ABI;
        // CPU_ABI is pinned and READ_PHONE_STATE granted for this test; the original ABI is put
        // back in finally because Build fields are shared static state.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "armeabi-v7a");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        jp.cyriria.sdk.services.Platform platform = Platform_.getInstance_(activity);
        try {
            AuthorizationService.authorizeWithDevice("ja");
            authorized();
            String first = platform.getCredential().androidId;
            AuthorizationService.authorizeWithDevice("ja");
            authorized();
            // The credential holds the SHA-1 of ANDROID_ID rather than the raw id, and it is the
            // same value on every sign-in.
            assertEquals(SimpleSHA1.SHA1(ANDROID_ID), first);
            assertEquals(first, platform.getCredential().androidId);
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
        }
    }

    @Test
    public void bridgeCallsLeaveNoThreadBehind() throws Exception {
        AuthorizationService.authorizeWithDevice("ja");
        authorized();
        // The baseline is taken after one sign-in, so threads that stay alive by design are
        // counted. Three more sign-ins must return to it within 2 s.
        int threads = Thread.activeCount();
        for (int i = 0; i < 3; i++) {
            AuthorizationService.authorizeWithDevice("ja");
            authorized();
        }
        long end = System.currentTimeMillis() + 2000;
        while (Thread.activeCount() > threads && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(threads, Thread.activeCount());
    }

    @Test
    public void deviceSignInHandsAnyOtherServerErrorToUnity() throws Exception {
        // A wrong API key in the shared default headers makes the server reject sign-in, and its
        // error code reaches Unity unchanged.
        HttpClient_.getInstance_(activity).getDefaultHeaders().put(jp.cyriria.sdk.services.Platform.APIKEY, "other-key");
        AuthorizationService.authorizeWithDevice("ja");
        assertEquals(PlatformApiServer.INVALID_API_KEY, failure().getInt("code"));
    }

    @Test
    public void resetClosesTheUserAndSignsInANewOne() throws Exception {
        AuthorizationService.authorizeWithDevice("ja");
        JSONObject old = authorized();

        // reset takes the session id as its token and ends with a DidAuthorize for a different
        // user.
        AuthorizationService.reset(old.getString("session_id"));
        assertNotEquals(old.getString("guid"), authorized().getString("guid"));
    }

    @Test
    public void resetWithoutATokenFailsBeforeAnyRequest() throws Exception {
        // Both an empty and a null token fail with INVALID_PARAMETERS, and the payload names
        // accessToken.
        for (String token : new String[] {"", null}) {
            AuthorizationService.reset(token);
            JSONObject error = failure();
            assertEquals(ApplicationError.INVALID_PARAMETERS, error.getInt("code"));
            assertTrue(error.getJSONObject("payload").has("accessToken"));
        }
    }

    @Test
    public void transferCodeBindsItsUserToThisDeviceAndAWrongPasswordFails() throws Exception {
        // Guid of the user the stub server holds for transfer code TRNS4821 with password
        // rush-2015.
        String seeded = "5f0c2a9e-3b71-4d2a-9c1e-7a4b2d6e0001";
        AuthorizationService.authorizeWithCode("TRNS4821", "rush-2015", false, "ja");
        assertEquals(seeded, authorized().getString("guid"));
        // After the transfer, device sign-in returns the transferred user, so the code bound that
        // user to this device.
        AuthorizationService.authorizeWithDevice("ja");
        assertEquals(seeded, authorized().getString("guid"));

        // The same code with another password fails with WRONG_CODE_OR_PASSWORD.
        AuthorizationService.authorizeWithCode("TRNS4821", "rush-2016", false, "ja");
        assertEquals(PlatformApiServer.WRONG_CODE_OR_PASSWORD, failure().getInt("code"));
    }

    @Test
    public void webSignInOpensItsPageAndAuthorizesTheDeviceOnSuccess() throws Exception {
        Runnable[] opens = {
                () -> AuthorizationService.authorizeWithAccount("ja"),
                () -> AuthorizationService.loginByFacebook("ja"),
                () -> AuthorizationService.loginByTwitter("ja"),
                () -> AuthorizationService.loginByMailAddress("ja")};
        // Parallel arrays: index i gives the dialog identifier, page path and return action of the
        // i-th sign-in call.
        int[] identifiers = {10001, 10004, 10005, 10003};
        String[] paths = {"/users/login", "/externals/loginby/facebook", "/externals/loginby/twitter", "/users/enishlogin"};
        String[] returns = {"usersloginaction", "externalsloginbyaction", "externalsloginbyaction", "userloginbymailaddressaction"};
        for (int i = 0; i < opens.length; i++) {
            opens[i].run();
            WebViewDialog view = dialog(identifiers[i]);
            String back = "enishsdk://" + returns[i];
            // The load URL appends app, device, platform, store, language and country parameters,
            // then return_url, the enishsdk scheme plus the action, for example usersloginaction.
            assertEquals(WEB + paths[i] + "?app_id=1001&uiid=" + Platform_.getInstance_(activity).getCredential().uiid
                    + "&device_model=" + Build.MODEL + "&device_version=" + Build.VERSION.RELEASE
                    + "&platform=android&store=GooglePlay&lang=ja&country=" + Platform.getCountry()
                    + "&return_url=" + back, loadedUrl(identifiers[i]));

            // A return with status=success signs in with a fresh session, then the dialog closes
            // and can no longer be found.
            pageGoesTo(identifiers[i], back + "?status=success");
            assertFalse(authorized().getString("session_id").isEmpty());
            idleFor(1000);
            assertFalse(view.isShowing());
            assertNull(dialog(identifiers[i]));
        }
    }

    @Test
    public void webSignInFailsWithThePagesCodeAndTheBackKeyCancels() throws Exception {
        AuthorizationService.authorizeWithAccount("ja");
        // A fail return with a code passes that code on (10101); one without a code fails with
        // SYError.EXCEPTION.
        pageGoesTo(10001, "enishsdk://usersloginaction?status=fail&code=10101");
        assertEquals(10101, failure().getInt("code"));
        idleFor(1000);

        AuthorizationService.authorizeWithAccount("ja");
        pageGoesTo(10001, "enishsdk://usersloginaction?status=fail");
        assertEquals(SYError.EXCEPTION, failure().getInt("code"));
        idleFor(1000);

        AuthorizationService.authorizeWithAccount("ja");
        WebViewDialog view = dialog(10001);
        // The Back key on the dialog cancels with ApplicationError.CANCELED and closes it.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(ApplicationError.CANCELED, failure().getInt("code"));
        idleFor(1000);
        assertFalse(view.isShowing());
        assertNull(dialog(10001));
    }

    @Test
    public void accountSettingEndsOnTheReturnAndCancelsOnClose() throws Exception {
        // Account settings need a signed-in session, whose id is appended after return_url in the
        // settings URL.
        AuthorizationService.authorizeWithDevice("ja");
        String sessionId = authorized().getString("session_id");

        AuthorizationService.accountSetting();
        assertTrue(loadedUrl(10002).startsWith(WEB + "/users/settings?app_id=1001&"));
        assertTrue(loadedUrl(10002).endsWith("&return_url=enishsdk://usersettingsaction&session_id=" + sessionId));
        // Reaching the return action answers DidAccountSetting with an empty object.
        pageGoesTo(10002, "enishsdk://usersettingsaction");
        assertEquals("{}", awaitMessage(HANDLER, "DidAccountSetting"));
        idleFor(1000);

        AuthorizationService.accountSetting();
        // Closing with the button instead fails with CANCELED.
        dialog(10002).findViewById(DynR.id(activity, "closeBtn")).performClick();
        assertEquals(ApplicationError.CANCELED, failure().getInt("code"));
    }
}
