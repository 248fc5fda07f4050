/*
 * Collects license texts from two asset folders into a map keyed by file name, renders them as one
 * HTML page from raw template resources and shows it in a web view. getLicenses merges the app
 * folder and then the SDK folder, and showLicenses formats each entry. LoadData supplies the
 * template and stylesheet, whose placeholders are filled before openWithData. Asset read failures
 * are printed and skipped rather than thrown.
 */
package jp.cyriria.sdk.services;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jp.cyriria.sdk.models.internal.WebViewIdentifier;
import jp.cyriria.sdk.services.interfaces.ILicenseService;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean(scope = EBean.Scope.Singleton)
public class LicenseService implements ILicenseService
{
    @RootContext
    protected Context context;

    /* Static variables */
    private static final String TAG = "LicenseService";

    /**
     * Asset folder names read by getLicenses; the SDK folder is merged second.
     */
    protected String CYRIRIA_SDK_LICENSE_FILES = "cyririaSdkLicenses";
    protected String LICENSE_FILES = "licenses";

    @Bean
    WebViewService webViewService;

    public boolean useWebView  = false;

    public LicenseHandler licenseHandler;

    /* Public methods */

    @Override
    public HashMap<String, String> getLicenses()
    {
        HashMap<String, String> licenseHashMap = new HashMap<String, String>();
        licenseHashMap.putAll(getLicensesFromAssets(LICENSE_FILES));
        // Loaded after the app folder, so on a key clash the SDK's text replaces the app's.
        licenseHashMap.putAll(getLicensesFromAssets(CYRIRIA_SDK_LICENSE_FILES));
        return licenseHashMap;
    }


    /**
     * Returns an empty map if the folder cannot be listed; a file that fails to read is skipped
     * after its stack trace is printed.
     */
    protected HashMap<String, String> getLicensesFromAssets(String baseDir)
    {
        AssetManager assetManager = context.getAssets();
        String fileNames[];
        try {
            fileNames = assetManager.list(baseDir);
        } catch (IOException e) {
            return new HashMap<String, String>();
        }

        HashMap<String, String> licenseHashMap = new HashMap<String, String>();
        for (String fileName: fileNames){
            try {
                InputStream stream = assetManager.open(baseDir + "/" + fileName);
                // The buffer is sized by available() and filled by one read, then decoded with the
                // platform default charset.
                byte[] buffer = new byte[stream.available()];
                stream.read(buffer);
                stream.close();
                // The key is the text before the first dot, so LICENSE.txt becomes LICENSE, and
                // a.b.txt and a.c.txt both map to a, with the later one winning.
                String key = fileName.split("\\.")[0];
                String value = new String(buffer);
                licenseHashMap.put(key, value);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return licenseHashMap;
    }

    @Override
    public void showLicenses(final LicenseHandler handler)
    {
        showLicenses(handler, this.getLicenses());
    }

    protected void showLicenses(final LicenseHandler handler, HashMap<String, String> licenses)
    {
        StringBuilder sb = new StringBuilder();

        Set<Map.Entry<String, String>> set = licenses.entrySet();
        Iterator<Map.Entry<String, String>> it = set.iterator();
        // HashMap iteration order is unspecified, so the order of entries on the page is too.
        while (it.hasNext()){
            Map.Entry<String, String> entry = it.next();

            sb.append("This software is based in part on <B>").append(entry.getKey()).append("</B>:\n");
            sb.append(entry.getValue());
            sb.append("<hr>\n");
        }
        String title = "ライセンス";
        String body = new String(sb);

        this.licenseHandler = handler;
        useWebView = true;

        // Load HTML Template
        String html = LoadData("license_template_html");
        String css = LoadData("license_template_css");
        // Placeholders are replaced in the order CSS, TITLE, BODY, and newlines become <br> only
        // in the body text.
        html = html.replace("%CSS%", css);
        html = html.replace("%TITLE%", title);
        html = html.replace("%BODY%", body.replace("\n", "<br>"));
        // 10010: license webview type
        webViewService.openWithData(WebViewIdentifier.LICENSE, html);
    }

    private String LoadData(String resourceName) {
        String contents = "";

        try {

            // If no raw resource has this name, getIdentifier returns 0 and openRawResource throws
            // Resources.NotFoundException, which is not an IOException and so propagates. On
            // IOException the method returns an empty string.
            int resId = context.getResources().getIdentifier(resourceName, "raw", context.getPackageName());
            InputStream stream = context.getResources().openRawResource(resId);

            int size = stream.available();
            byte[] buffer = new byte[size];

            stream.read(buffer);
            stream.close();

            contents = new String(buffer);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return contents;
    }
}
