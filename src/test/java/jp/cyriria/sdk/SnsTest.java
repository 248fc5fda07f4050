/*
 * Tests the Unity SNS bridge against PlatformApiServer: listing linked providers, reading account
 * info, linking Twitter or Facebook through web view dialog 10007, posting, and unlinking. Linking
 * is played by hand. openConnectPage requests the URL the dialog loaded from the server without
 * following redirects. pageGoesTo then feeds the redirect target to the dialog's WebViewClient as
 * if the page had navigated there. Most tests sign in first, either to a seeded account that the
 * server already links to Twitter, or as a fresh device with no links.
 */
package jp.cyriria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.cyriria.sdk.models.SNSResult;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.services.SNSService_;
import jp.cyriria.sdk.unity.services.AuthorizationService;
import jp.cyriria.sdk.unity.services.SnsService;
import jp.cyriria.sdk.utilities.DynR;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;
import jp.cyriria.stubs.PlatformApiServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class SnsTest extends SdkTestBase {
    private static final String HANDLER = "SnsHandler";
    /**
     * Guid of the account reached by the code sign-in; posts the server records for that account
     * are read back under this key.
     */
    private static final String SEEDED = "5f0c2a9e-3b71-4d2a-9c1e-7a4b2d6e0001";

    private JSONObject signIn(boolean seeded) throws Exception {
        if (seeded) {
            // Signs into the seeded account, the one whose guid is SEEDED.
            AuthorizationService.authorizeWithCode("TRNS4821", "rush-2015", false, "ja");
        } else {
            AuthorizationService.authorizeWithDevice("ja");
        }
        // The DidAuthorize JSON carries the guid and session_id used by callers.
        return new JSONObject(awaitMessage("AuthorizationHandler", "DidAuthorize"));
    }

    /** Plays the browser on the connect page: the stand-in links the provider and redirects back. */
    private String openConnectPage() throws Exception {
        awaitDialog();
        // Only the path and query of the loaded URL are reused, sent against the server's base
        // URL.
        Uri loaded = Uri.parse(shadowOf(webView(dialog(10007))).getLastLoadedUrl());
        HttpURLConnection page = (HttpURLConnection) new URL(server.getBaseUrl()
                + loaded.getEncodedPath() + "?" + loaded.getEncodedQuery()).openConnection();
        // Redirects are not followed, so that the 302 Location, the return URL, can be given to
        // the dialog's page.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        return page.getHeaderField("Location");
    }

    private void awaitDialog() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Each round, idleFor(20) runs main-thread work and advances its clock by 20 ms. The wait
        // lasts at most ten seconds of real time.
        while (dialog(10007) == null && System.currentTimeMillis() < end) {
            idleFor(20);
        }
        assertNotNull(dialog(10007));
    }

    private List<String> providers() throws Exception {
        SnsService.getConnectedProviders();
        JSONArray list = new JSONObject(awaitMessage(HANDLER, "DidConnectedProviders")).getJSONArray("list");
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.length(); i++) {
            names.add(list.getJSONObject(i).getString("provider"));
        }
        return names;
    }

    /**
     * Counts waiting messages of any game object by method name. It is used after awaitMessage has
     * already taken the expected message.
     */
    private static long count(String method) {
        synchronized (UnityPlayer.messages) {
            return UnityPlayer.messages.stream().filter(m -> m[1].equals(method)).count();
        }
    }

    private static void assertBody(String expected, JSONObject post) throws Exception {
        JSONObject want = new JSONObject(expected);
        JSONObject body = post.getJSONObject("body");
        // Equal field counts, plus each expected key matching, mean the body holds exactly the
        // expected fields. Values are compared through getString.
        assertEquals(want.length(), body.length());
        for (Iterator<String> keys = want.keys(); keys.hasNext(); ) {
            String key = keys.next();
            assertEquals(key, want.getString(key), body.getString(key));
        }
    }

    @Test
    public void connectedProvidersListsTheUsersLinks() throws Exception {
        signIn(true);
        assertEquals(List.of("twitter"), providers());
    }

    @Test
    public void infoGivesTheLinkOrTheServersCode() throws Exception {
        signIn(true);
        SnsService.getTwitterInfo();
        assertEquals("rush_player1", new JSONObject(awaitMessage(HANDLER, "DidGetTwitterInfo")).getString("sns_user_name"));
        SnsService.getFacebookInfo();
        assertEquals(PlatformApiServer.SNS_NOT_LINKED, new JSONObject(awaitMessage(HANDLER, "DidFail")).getInt("code"));
    }

    @Test
    public void connectToFacebookOpensTheLinkPageAndLinksOnSuccess() throws Exception {
        String session = signIn(false).getString("session_id");
        SnsService.connectToFacebook();
        awaitDialog();
        Uri loaded = Uri.parse(shadowOf(webView(dialog(10007))).getLastLoadedUrl());
        // The link page URL must carry the app id, the current session and the enishsdk return
        // URL.
        assertEquals("/externals/connectto/facebook", loaded.getPath());
        assertEquals("1001", loaded.getQueryParameter("app_id"));
        assertEquals(session, loaded.getQueryParameter("session_id"));
        assertEquals("enishsdk://externalsconnecttoaction", loaded.getQueryParameter("return_url"));

        // Following the redirect must report DidConnectToFacebook. After 1000 ms of animation the
        // dialog must be gone and Facebook linked.
        pageGoesTo(10007, openConnectPage());
        awaitMessage(HANDLER, "DidConnectToFacebook");
        idleFor(1000);
        assertNull(dialog(10007));
        assertEquals(List.of("facebook"), providers());
    }

    @Test
    public void connectToTwitterLinksOnTheSuccessReturn() throws Exception {
        signIn(false);
        SnsService.connectToTwitter();
        pageGoesTo(10007, openConnectPage());
        // A successful link is reported with status success in its payload.
        assertEquals("success", new JSONObject(awaitMessage(HANDLER, "DidConnectToTwitter")).getString("status"));
        assertEquals(List.of("twitter"), providers());
    }

    @Test
    public void connectFailsWithThePagesCodeOrIsCanceledByClose() throws Exception {
        signIn(false);
        SnsService.connectToTwitter();
        awaitDialog();
        // A fail return carrying a code must pass that code to DidFail. Without a code,
        // SYError.EXCEPTION is reported, and closing the dialog reports ApplicationError.CANCELED.
        pageGoesTo(10007, "enishsdk://externalsconnecttoaction?status=fail&code=10102");
        assertEquals(10102, new JSONObject(awaitMessage(HANDLER, "DidFail")).getInt("code"));
        // Runs the close out so that dialog 10007 is gone before the next connect waits for it to
        // appear.
        idleFor(1000);

        SnsService.connectToTwitter();
        awaitDialog();
        pageGoesTo(10007, "enishsdk://externalsconnecttoaction?status=fail");
        assertEquals(SYError.EXCEPTION, new JSONObject(awaitMessage(HANDLER, "DidFail")).getInt("code"));
        idleFor(1000);

        SnsService.connectToFacebook();
        awaitDialog();
        dialog(10007).findViewById(DynR.id(activity, "closeBtn")).performClick();
        assertEquals(ApplicationError.CANCELED, new JSONObject(awaitMessage(HANDLER, "DidFail")).getInt("code"));
        idleFor(1000);
        assertNull(dialog(10007));
        // None of the three attempts may have linked a provider.
        assertEquals(List.of(), providers());
    }

    @Test
    public void postToTwitterPostsThroughTheLink() throws Exception {
        signIn(true);
        SnsService.postToTwitter("first clear!");
        awaitMessage(HANDLER, "DidPostToTwitter");
        JSONObject post = server.getPosts(SEEDED).get(0);
        assertEquals("284710395", post.getString("sns_user_id"));
        assertEquals("first clear!", post.getJSONObject("body").getString("message"));
    }

    @Test
    public void aPostAnsweredWithAnotherStatusFails() throws Exception {
        signIn(true);
        // Replaces the SNS service singleton's private web client with one that answers every post
        // with status fail, without contacting the server.
        Field web = jp.cyriria.sdk.services.SNSService.class.getDeclaredField("snsService");
        web.setAccessible(true);
        web.set(SNSService_.getInstance_(activity), new jp.cyriria.sdk.web.services.SNSService() {
            @Override
            public void postMessage(String guid, String provider, String message, ModelHttpResponseHandler<SNSResult> handler) {
                try {
                    handler.onSuccess(new SNSResult(new JSONObject("{\"status\":\"fail\"}")));
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
            }
        });
        SnsService.postToTwitter("first clear!");
        // A post answered with status fail must end in DidFail with SYError.EXCEPTION.
        assertEquals(SYError.EXCEPTION, new JSONObject(awaitMessage(HANDLER, "DidFail")).getInt("code"));
    }

    @Test
    public void postToFacebookUnlinkedConnectsThenPostsOnce() throws Exception {
        String guid = signIn(false).getString("guid");
        // A fresh device has no Facebook link, so the post first opens the link page. After
        // linking, exactly one post must reach the server.
        SnsService.postToFacebook("hello");
        pageGoesTo(10007, openConnectPage());
        awaitMessage(HANDLER, "DidPostToFacebook");
        idleFor(1000);
        // After a further 1000 ms, no second post or failure message may be waiting.
        assertEquals(0, count("DidPostToFacebook") + count("DidFail"));
        assertEquals(1, server.getPosts(guid).size());
        assertEquals("facebook", server.getPosts(guid).get(0).getString("provider"));
    }

    @Test
    public void fullPostsSendEveryFieldAsGiven() throws Exception {
        signIn(true);
        // The nine Twitter arguments map in order to the fields asserted for the first post, and
        // Facebook's eleven map to those of the second.
        SnsService.postToTwitter("s", "r", "true", "35.6", "139.7", "p", "false", "t", "m");
        awaitMessage(HANDLER, "DidPostToTwitter");
        SnsService.postToFacebook("msg", "ln", "pic", "nm", "cap", "desc", "act", "pl", "tg", "pv", "oa");
        // The seeded account has no Facebook link, so this post also goes through the link page.
        pageGoesTo(10007, openConnectPage());
        awaitMessage(HANDLER, "DidPostToFacebook");
        List<JSONObject> posts = server.getPosts(SEEDED);
        assertEquals(2, posts.size());
        assertBody("{status:s,in_reply_to_status_id:r,possibly_sensitive:'true',lat:'35.6',lng:'139.7',"
                + "place_id:p,display_coordinates:'false',trim_user:t,media_ids:m}", posts.get(0));
        assertBody("{message:msg,link:ln,picture:pic,name:nm,caption:cap,description:desc,actions:act,"
                + "place:pl,tags:tg,privacy:pv,object_attachment:oa}", posts.get(1));
    }

    @Test
    public void disconnectUnlinksEachProvider() throws Exception {
        // The seeded account starts linked to Twitter. Linking Facebook as well lets the test show
        // each disconnect removing only its own provider.
        signIn(true);
        SnsService.connectToFacebook();
        pageGoesTo(10007, openConnectPage());
        awaitMessage(HANDLER, "DidConnectToFacebook");
        SnsService.disconnectTwitter();
        assertEquals("twitter", new JSONObject(awaitMessage(HANDLER, "DidDisconnectTwitter")).getString("provider"));
        assertEquals(List.of("facebook"), providers());
        SnsService.disconnectFacebook();
        awaitMessage(HANDLER, "DidDisconnectFacebook");
        assertTrue(providers().isEmpty());
    }
}
