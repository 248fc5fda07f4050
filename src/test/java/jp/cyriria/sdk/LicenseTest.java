/*
 * Checks the license screen that opens in web view dialog 10010, both from the Unity bridge with
 * caller-supplied JSON notices and from the native service reading the app's asset folder. Each
 * test reads the HTML last loaded into that dialog's web view through Robolectric's shadow.
 */
package jp.cyriria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.services.LicenseService_;
import jp.cyriria.sdk.services.interfaces.ILicenseService;
import jp.cyriria.sdk.unity.services.LicenseService;
import jp.cyriria.sdk.utilities.DynR;
import jp.cyriria.sdk.utilities.WebViewDialog;

import org.junit.Test;

public class LicenseTest extends SdkTestBase {

    /**
     * Returns the data of the last loadData call on dialog 10010's web view. It fails with an
     * exception if that dialog is not open, because dialog returns null then.
     */
    private static String page() throws Exception {
        return shadowOf(webView(dialog(10010))).getLastLoadData().data;
    }

    @Test
    public void unityLicencesShowInTheTemplateWithoutFooterAndClosingSaysDidClose() throws Exception {
        // The JSON maps a title to its text; the escaped newline must come out as <br> in the
        // page.
        LicenseService.showLicenses("{\"Engine\":\"Engine terms\\nsecond line\"}");
        // Runs queued main-thread work so the dialog exists before it is looked up.
        idle();
        WebViewDialog view = dialog(10010);
        // When Unity opens the licenses, the footer of the dialog layout is hidden.
        assertEquals(View.GONE, view.findViewById(DynR.id(activity, "footer")).getVisibility());
        String html = page();
        assertTrue(html, html.contains("<h1>ライセンス</h1>"));
        assertTrue(html, html.contains("<B>Engine</B>:<br>Engine terms<br>second line<hr>"));
        assertTrue(html, html.contains("<style>body {"));

        // The close button must reach Unity as LicenseHandler.DidClose with an empty JSON object.
        view.findViewById(DynR.id(activity, "closeBtn")).performClick();
        assertEquals("{}", awaitMessage("LicenseHandler", "DidClose"));
    }

    @Test
    public void theSdkShowsTheNoticesShippedInItsAssets() throws Exception {
        // Both callbacks are left empty because only the rendered page is checked.
        LicenseService_.getInstance_(activity).showLicenses(new ILicenseService.LicenseHandler() {
            public void onClose() {
            }

            public void onFailure(SYError error) {
            }
        });
        idle();
        String[] notices = activity.getAssets().list("cyririaSdkLicenses");
        assertTrue(notices.length > 0);
        for (String notice : notices) {
            // Each asset name is cut at its first dot, so a file named notes.txt must appear as
            // <B>notes</B>.
            assertTrue(notice, page().contains("<B>" + notice.split("\\.")[0] + "</B>"));
        }
    }
}
