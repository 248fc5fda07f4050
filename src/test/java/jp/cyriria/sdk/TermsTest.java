/*
 * Checks the terms flow through the Unity bridge. After a device sign-in, each TermsService call
 * is answered by a TermsHandler message, and the tests parse its JSON to compare the agreements
 * flags. signIn must run before the status and agree calls. showTerms needs no sign-in and is
 * checked through the WebView of dialog 10006.
 */
package jp.cyriria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import jp.cyriria.sdk.js.SoundJs;
import jp.cyriria.sdk.js.WebViewJs;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.unity.services.AuthorizationService;
import jp.cyriria.sdk.unity.services.TermsService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class TermsTest extends SdkTestBase {

    private void signIn() throws Exception {
        AuthorizationService.authorizeWithDevice("ja");
        awaitMessage("AuthorizationHandler", "DidAuthorize");
    }

    /**
     * Keeps only the agreements object, re-serialised, so each assert compares just the four flags
     * as one string and ignores the rest of the message.
     */
    private static String agreed(String json) throws Exception {
        return new JSONObject(json).getJSONObject("agreements").toString();
    }

    @Test
    public void statusThenAgreeingToAll() throws Exception {
        signIn();
        TermsService.getStatus();
        assertEquals("{\"app\":false,\"tradelaw\":false,\"currency\":false,\"privacypolicy\":false}",
                agreed(awaitMessage("TermsHandler", "DidGetStatus")));
        TermsService.agree();
        assertEquals("{\"app\":true,\"tradelaw\":true,\"currency\":true,\"privacypolicy\":true}",
                agreed(awaitMessage("TermsHandler", "DidAgree")));
    }

    @Test
    public void agreeSendsOnlyTheTrueFlagsWithUsePolicyAsApp() throws Exception {
        signIn();
        TermsService.agree(false, true, false, false);
        awaitMessage("TermsHandler", "DidAgree");
        // Arguments map to app, tradelaw, currency and privacypolicy in that order. The first call
        // set tradelaw and this one adds app and currency, so three flags are true, and the false
        // tradelaw here doesn't clear an earlier agreement.
        TermsService.agree(true, false, true, false);
        assertEquals("{\"app\":true,\"tradelaw\":true,\"currency\":true,\"privacypolicy\":false}",
                agreed(awaitMessage("TermsHandler", "DidAgree")));
    }

    @Test
    public void agreeingToNothingFailsWithoutARequest() throws Exception {
        signIn();
        TermsService.agree(false, false, false, false);
        assertEquals(ApplicationError.INVALID_COMBINATION_OF_ARGUMENTS,
                new JSONObject(awaitMessage("TermsHandler", "DidFail")).getInt("code"));
        // A status read after the failed call has no "true" anywhere, so the all-false call
        // changed no flag.
        TermsService.getStatus();
        assertTrue(agreed(awaitMessage("TermsHandler", "DidGetStatus")).indexOf("true") < 0);
    }

    @Test
    public void showTermsOpensTheUsePolicyPageWithTheSdkScriptObjects() throws Exception {
        TermsService.showTerms();
        idle();
        // The dialog id, the loaded URL and the script-object names are the test's expectations;
        // the page must expose the SDK's SoundJs and WebViewJs under those names.
        ShadowWebView page = shadowOf(webView(dialog(10006)));
        assertTrue(page.getLastLoadedUrl().contains("/agreement/usepolicy?app_id=1001"));
        assertTrue(page.getJavascriptInterface("SoundService") instanceof SoundJs);
        assertTrue(page.getJavascriptInterface("WebViewService") instanceof WebViewJs);
    }
}
