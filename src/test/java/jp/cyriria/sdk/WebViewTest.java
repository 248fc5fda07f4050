/*
 * Drives the WebViewService Unity bridge and checks the dialogs it opens. Each call names a view
 * by a string id, and the bridge maps that id to an integer dialog id in its private static idMap,
 * which view() reads by reflection to reach the WebViewDialog. Page events, scheme URLs, script
 * results and closes come back as WebViewHandler messages that carry the string identifier. The
 * tests run idle() after each open before they inspect the dialog. One test drives
 * CommunityService_ directly and checks its login dialog and close callback.
 */
package jp.cyriria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.cyriria.sdk.services.CommunityService_;
import jp.cyriria.sdk.unity.services.AuthorizationService;
import jp.cyriria.sdk.unity.services.WebViewService;
import jp.cyriria.sdk.utilities.DynR;
import jp.cyriria.sdk.utilities.WebViewDialog;

import org.json.JSONObject;
import org.junit.Test;

public class WebViewTest extends SdkTestBase {

    /** The dialog the unity bridge opened for the string id. */
    private static WebViewDialog view(String id) throws Exception {
        // idMap is private, so it is read by reflection; renaming the field makes getDeclaredField
        // throw NoSuchFieldException and breaks every test here.
        Field ids = WebViewService.class.getDeclaredField("idMap");
        ids.setAccessible(true);
        return dialog(((Map<String, Integer>) ids.get(null)).get(id));
    }

    private static String loaded(String id) throws Exception {
        return shadowOf(webView(view(id))).getLastLoadedUrl();
    }

    @Test
    public void theConfigurationShapesTheNextView() throws Exception {
        // As the asserts below show, the four floats are the top, left, bottom and right margins
        // as fractions of the display, and they apply to the view opened next.
        WebViewService.setConfiguration(false, false, true, false, 0.1f, 0.2f, 0.3f, 0f, new String[0]);
        WebViewService.open("framed", "http://127.0.0.1/page", null, null, null);
        idle();
        WebViewDialog page = view("framed");
        assertEquals(View.GONE, page.findViewById(DynR.id(activity, "header")).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(DynR.id(activity, "footer")).getVisibility());
        Point size = new Point();
        page.getWindow().getWindowManager().getDefaultDisplay().getSize(size);
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams)
                page.findViewById(DynR.id(activity, "root")).getLayoutParams();
        // Top and bottom scale with the display height and left and right with its width,
        // truncated by the int cast; for a 1920-pixel height, (int)(1920 * 0.1f) gives a top
        // margin of 192.
        assertEquals((int) (size.y * 0.1f), margins.topMargin);
        assertEquals((int) (size.x * 0.2f), margins.leftMargin);
        assertEquals((int) (size.y * 0.3f), margins.bottomMargin);
        assertEquals(0, margins.rightMargin);
    }

    @Test
    public void openTakesUrlElseFileElseDataElseScriptAndIgnoresAnOpenId() throws Exception {
        // Each later id drops the source the one before it used, so the four views show the order:
        // a URL wins over a file, a file over data, and data over a script.
        WebViewService.open("u", "http://127.0.0.1/u", "f.html", "<p>d</p>", "go()");
        WebViewService.open("f", null, "f.html", "<p>d</p>", "go()");
        WebViewService.open("d", null, null, "<p>d</p>", "go()");
        WebViewService.open("j", null, null, null, "go()");
        idle();
        assertEquals("http://127.0.0.1/u", loaded("u"));
        assertEquals("file:///android_asset/f.html", loaded("f"));
        assertEquals("<p>d</p>", shadowOf(webView(view("d"))).getLastLoadData().data);
        // A script alone is loaded as a javascript: URL rather than evaluated.
        assertEquals("javascript:go()", loaded("j"));

        WebViewDialog open = view("u");
        // Opening an id that is still open is ignored: the same dialog stays and keeps its first
        // URL.
        WebViewService.open("u", "http://127.0.0.1/other", null, null, null);
        idle();
        assertSame(open, view("u"));
        assertEquals("http://127.0.0.1/u", loaded("u"));
    }

    @Test
    public void aViewReportsLoadSchemeUrlsScriptResultsAndCloseUnderItsId() throws Exception {
        WebViewService.setConfiguration(false, true, true, false, 0f, 0f, 0f, 0f, new String[] {"game"});
        WebViewService.open("shop", "http://127.0.0.1/shop", null, null, null);
        idle();
        WebView web = webView(view("shop"));
        WebViewClient client = shadowOf(web).getWebViewClient();

        // Robolectric's WebView loads nothing, so the client's callbacks are called by hand to
        // stand in for the page.
        client.onPageFinished(web, "http://127.0.0.1/shop");
        assertEquals("{\"identifier\":\"shop\"}", awaitMessage("WebViewHandler", "DidLoad"));

        // Because "game" is a configured scheme, the client takes over this navigation (true) and
        // forwards the whole URL, query included, as a message.
        assertTrue(client.shouldOverrideUrlLoading(web, "game://buy?item=1"));
        JSONObject message = new JSONObject(awaitMessage("WebViewHandler", "DidReceiveMessage"));
        assertEquals("shop", message.getString("identifier"));
        assertEquals("game://buy?item=1", message.getString("message"));

        WebViewService.evaluateJavaScript("shop", "document.title");
        idle();
        assertEquals("document.title", shadowOf(web).getLastEvaluatedJavascript());
        // Robolectric keeps the callback passed to evaluateJavascript; calling it with a
        // JSON-quoted string plays the page's reply, which reaches Unity unparsed, quotes
        // included.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Shop\"");
        JSONObject result = new JSONObject(awaitMessage("WebViewHandler", "DidEvaluateJavaScript"));
        assertEquals("shop", result.getString("identifier"));
        assertEquals("\"Shop\"", result.getString("result"));

        WebViewService.close("shop");
        assertEquals("{\"identifier\":\"shop\"}", awaitMessage("WebViewHandler", "DidClose"));
    }

    @Test
    public void communityOpensTheLoginWithTheSessionAndTellsOfCloseAndBackKey() throws Exception {
        AuthorizationService.authorizeWithDevice("ja");
        String sessionId = new JSONObject(awaitMessage("AuthorizationHandler", "DidAuthorize")).getString("session_id");
        CommunityService_ community = CommunityService_.getInstance_(activity);
        // An array so the lambdas can count; each close, whether by close() or by the back key,
        // must run the callback exactly once.
        int[] closed = {0};

        community.open(() -> closed[0]++);
        idle();
        // The login URL carries the platform, the app id and, as exss, the session id returned by
        // the authorization above.
        assertEquals("http://community-sb.example/login?pf=android&app_id=1001&exss=" + sessionId,
                shadowOf(webView(dialog(10008))).getLastLoadedUrl());
        community.close();
        idleFor(1000);
        assertEquals(1, closed[0]);
        assertNull(dialog(10008));

        community.open(() -> closed[0]++);
        idle();
        // The back key alone, with no close() call, must also close the dialog and run the
        // callback, taking the count to 2.
        dialog(10008).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idleFor(1000);
        assertEquals(2, closed[0]);
        assertNull(dialog(10008));
    }

    @Test
    public void keysOtherThanBackReachTheFocusedView() throws Exception {
        WebViewService.open("form", "http://127.0.0.1/form", null, null, null);
        idle();
        List<Integer> keys = new ArrayList<Integer>();
        // The listener returns the result of keys.add, which is always true, so every key it
        // receives counts as handled.
        view("form").getCurrentFocus().setOnKeyListener((v, keyCode, event) -> keys.add(keyCode));

        view("form").dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        view("form").dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        view("form").dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The dialog keeps the back key for itself, so only A and DEL reach the focused view, in
        // the order sent.
        assertEquals(List.of(KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_DEL), keys);
    }

    @Test
    public void aPageFileChooserGetsThePickedFileOnceAndNoneWhenCanceled() throws Exception {
        WebViewService.open("upload", "http://127.0.0.1/form", null, null, null);
        idle();
        List<Uri[]> picked = new ArrayList<Uri[]>();
        WebView page = webView(view("upload"));
        // picked::add stands for the page's ValueCallback; the file chooser parameters are passed
        // as null.
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, picked::add, null);

        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri photo = Uri.parse("content://media/photo/1");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        // A second result for the same chooser must not call the callback again, so the list holds
        // one entry.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(1, picked.size());
        assertEquals(photo, picked.get(0)[0]);

        shadowOf(page).getWebChromeClient().onShowFileChooser(page, picked::add, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A canceled pick with no data still answers the callback, with null, so the page isn't
        // left waiting.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(2, picked.size());
        assertNull(picked.get(1));
    }
}
