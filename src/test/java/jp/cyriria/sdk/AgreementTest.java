/*
 * Checks the Unity bridge for the four agreement documents. Each get call answers AgreementHandler
 * with DidGet carrying that document. A fetched document is reused for the same user until the
 * session changes to another user. Each show call opens a web dialog with no footer, and its close
 * button answers DidClose. Every call is followed by awaitMessage, which waits for the matching
 * handler message.
 */
package jp.cyriria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import jp.cyriria.sdk.models.Session;
import jp.cyriria.sdk.services.Platform;
import jp.cyriria.sdk.services.Platform_;
import jp.cyriria.sdk.unity.services.AgreementService;
import jp.cyriria.sdk.unity.services.AuthorizationService;
import jp.cyriria.sdk.utilities.DynR;
import jp.cyriria.sdk.utilities.WebViewDialog;

import org.json.JSONObject;
import org.junit.Test;

public class AgreementTest extends SdkTestBase {

    /**
     * Index i pairs with the i-th getter and show method in the tests below.
     */
    private static final String[] TYPES = {"usepolicy", "tradelaw", "currency", "privacypolicy"};

    @Test
    public void eachGetAnswersItsDocument() throws Exception {
        // Order matches TYPES: use policy, trade law, currency, privacy policy.
        Runnable[] gets = {AgreementService::getUsePolicy, AgreementService::getTradeLaw,
                AgreementService::getCurrency, AgreementService::getPrivacyPolicy};
        for (int i = 0; i < gets.length; i++) {
            gets[i].run();
            JSONObject document = new JSONObject(awaitMessage("AgreementHandler", "DidGet"));
            assertEquals(TYPES[i], document.getString("type"));
            // A document must come back with a non-empty body.
            assertTrue(document.getString("body").length() > 0);
        }
    }

    @Test
    public void documentsAreCachedForTheUserUntilAnotherUserSignsIn() throws Exception {
        // A device sign-in gives the cache a user; its session is kept to switch back to later.
        AuthorizationService.authorizeWithDevice("ja");
        Session user = new Session(new JSONObject(awaitMessage("AuthorizationHandler", "DidAuthorize")));
        AgreementService.getTradeLaw();
        String fetched = awaitMessage("AgreementHandler", "DidGet");

        // With the stub server stopped, the second get can only be answered from the cache, and it
        // must be identical to the first.
        server.stop();
        AgreementService.getTradeLaw();
        assertEquals(fetched, awaitMessage("AgreementHandler", "DidGet"));

        Platform platform = Platform_.getInstance_(activity);
        // Switching to another user and back still empties the cache, so with the server down the
        // fetch answers DidFail.
        platform.setSession(new Session(new JSONObject().put("session_id", "other").put("guid", "another-user")));
        platform.setSession(user);
        AgreementService.getTradeLaw();
        awaitMessage("AgreementHandler", "DidFail");
    }

    @Test
    public void eachShowOpensItsPageWithoutFooterAndClosingSaysDidClose() throws Exception {
        Runnable[] shows = {AgreementService::showUsePolicy, AgreementService::showTradeLaw,
                AgreementService::showCurrency, AgreementService::showPrivacyPolicy};
        for (int i = 0; i < shows.length; i++) {
            shows[i].run();
            idle();
            // All four documents open in the dialog with identifier 10009.
            WebViewDialog page = dialog(10009);
            assertEquals(View.GONE, page.findViewById(DynR.id(activity, "footer")).getVisibility());
            // Each page loads /agreement/{type} with app_id 1001, for example
            // /agreement/tradelaw?app_id=1001.
            assertTrue(shadowOf(webView(page)).getLastLoadedUrl().contains("/agreement/" + TYPES[i] + "?app_id=1001"));
            page.findViewById(DynR.id(activity, "closeBtn")).performClick();
            assertEquals("{}", awaitMessage("AgreementHandler", "DidClose"));
            // Lets the closing dialog finish before the next show call.
            idleFor(1000);
        }
    }
}
