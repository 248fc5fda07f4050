package jp.cyriria.sdk.js;

import android.webkit.WebView;

import org.androidannotations.annotations.EBean;

/**
 * Singleton that WebViewDialog adds to a page as "WebViewService". It keeps the WebView it was last
 * given; every dialog shares this one instance.
 */
@EBean(scope = EBean.Scope.Singleton)
public class WebViewJs implements IServiceJs {

    protected WebView webView;

    @Override
    public void setWebview(WebView webView) {
        this.webView = webView;
    }
}
