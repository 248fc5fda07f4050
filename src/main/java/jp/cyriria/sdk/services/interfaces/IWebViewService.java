package jp.cyriria.sdk.services.interfaces;

import jp.cyriria.sdk.activities.IAbstractActivity;
import jp.cyriria.sdk.utilities.WebViewConfiguration;

public interface IWebViewService {
    /**
     * No-op defaults, so a caller overrides only the callbacks it needs.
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

    /**
     * Overloads without an activity or handler are shorter forms of the full open signature below.
     */
    void open(int newIdentifier, String url, int[] array, boolean cancelable);

    void open(int newIdentifier, String url, int[] array);

    void open(int newIdentifier, String urlString, int[] array, boolean cancelable, IAbstractActivity activity, WebViewHandler webViewHandler);

    void openWithFile(int newIdentifier, String fullFileName, IAbstractActivity activity, WebViewHandler webViewHandler);

    void openWithData(int newIdentifier, String urlString, IAbstractActivity activity, WebViewHandler webViewHandler);

    /**
     * Takes the page as Base64-encoded HTML rather than a URL.
     */
    void openWithData(int newIdentifier, String base64EncodedHTML);

    void openWithJavaScript(int newIdentifier, String code, IAbstractActivity activity, WebViewHandler webViewHandler);

    void close(int identifier);

    void evaluateJavaScript(int identifier, String javaScript);

}
