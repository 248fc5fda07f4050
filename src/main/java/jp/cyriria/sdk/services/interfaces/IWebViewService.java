/*
 * Declares in-app web view control. Each view is addressed by an integer identifier that the
 * caller picks; it is passed to open, close and evaluateJavaScript and returned in every handler
 * callback. Content can come from a URL with the service types it may use, a file, raw data or
 * JavaScript. The shorter open and openWithData forms take no activity or handler.
 */
package jp.cyriria.sdk.services.interfaces;

import jp.cyriria.sdk.activities.IAbstractActivity;
import jp.cyriria.sdk.utilities.WebViewConfiguration;

public interface IWebViewService {
    /**
     * Every method is empty, so a caller can subclass this and override only the callbacks it
     * needs.
     */
    public class WebViewHandlerAdapter implements WebViewHandler {
        @Override public void onEvaluateJavaScript(int identifier, String result) {}
        @Override public void onLoad(int identifier) {}
        @Override public void onClose(int identifier) {}
        @Override public void onReceiveMessage(int identifier, String message) {}
    }

    public interface WebViewHandler {
        void onEvaluateJavaScript(int identifier, String result);
        void onLoad(int identifier);
        void onClose(int identifier);
        void onReceiveMessage(int identifier, String message);
    }

    WebViewConfiguration getConfiguration();

    void setConfiguration(WebViewConfiguration configuration);

    void open(int identifier, String url, int[] serviceTypes, boolean canClose);

    void open(int identifier, String url, int[] serviceTypes);

    void open(int identifier, String url, int[] serviceTypes, boolean canClose, IAbstractActivity activity, WebViewHandler handler);

    void openWithFile(int identifier, String file, IAbstractActivity activity, WebViewHandler handler);

    void openWithData(int identifier, String data, IAbstractActivity activity, WebViewHandler handler);

    void openWithData(int identifier, String data);

    void openWithJavaScript(int identifier, String javaScript, IAbstractActivity activity, WebViewHandler handler);

    void close(int identifier);

    void evaluateJavaScript(int identifier, String javaScript);

}
