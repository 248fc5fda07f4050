package jp.cyriria.sdk.js;

import android.webkit.WebView;

/**
 * An object WebViewDialog adds to a page as a JavaScript interface. The dialog hands it the
 * WebView before adding it, under the name getServiceName derives from its class.
 */
public interface IServiceJs {

    void setWebview(WebView webView);
}
