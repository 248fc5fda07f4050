/*
 * Opens and closes in-app web view dialogs, keyed by an integer identifier in a static map shared
 * by all instances, so at most one dialog per identifier is tracked. Every public open variant
 * goes through the protected eight-argument open, which fills in a default handler and the current
 * activity when they are missing, builds the dialog, chooses its configuration and records it
 * before showing it. close dismisses the dialog and removes its entry, so that identifier can be
 * opened again; evaluateJavaScript runs script in the tracked dialog.
 */
package jp.cyriria.sdk.services;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import jp.cyriria.sdk.activities.IAbstractActivity;
import jp.cyriria.sdk.application.AbstractApplication;
import jp.cyriria.sdk.models.internal.WebViewIdentifier;
import jp.cyriria.sdk.services.interfaces.IWebViewService;
import jp.cyriria.sdk.utilities.WebViewConfiguration;
import jp.cyriria.sdk.utilities.WebViewDialog;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * WebViewサービス
 */
@EBean(scope = EBean.Scope.Singleton)
public class WebViewService extends Service implements IWebViewService {

    private static final String TAG = "WebViewService";

    @RootContext
    Context context;

    /**
     * Static, so setConfiguration changes it for every instance; it applies only to identifiers
     * that are not SDK-reserved, and each dialog gets a clone taken when it opens.
     */
    protected static WebViewConfiguration configuration = new WebViewConfiguration();
    /**
     * An entry is added just before a dialog is shown and is removed only by close.
     */
    protected static HashMap<Integer, WebViewDialog> webViewDialogMap = new HashMap<Integer, WebViewDialog>();

    /**
     * WebViewConfigurationを設定する
     * @param configuration WebViewConfiguration
     */
    public void setConfiguration(WebViewConfiguration configuration) {
        WebViewService.configuration = configuration;
    }

    /**
     * WebViewConfigurationを取得する
     * @return WebViewConfiguration
     */
    public WebViewConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * WebViewをオープンする。
     * @param identifier WebViewの定数
     * @param url ロードするURL
     * @param serviceTypes 他のWebViewから呼び出された時の指示を入れる、WebViewServiceTypeの配列。
     */
    public void open(int identifier, String url, int[] serviceTypes) {
        // Defaults canClose to true.
        open(identifier, url, serviceTypes, true);
    }

    /**
     * WebViewをオープンする。
     * @param identifier WebViewの定数
     * @param url ロードするURL
     * @param serviceTypes 他のWebViewから呼び出された時の指示を入れる、WebViewServiceTypeの配列。
     * @param canClose WebViewを閉じられるかどうかを指定する。
     */
    public void open(final int identifier, final String url, final int[] serviceTypes, final boolean canClose) {
        open(identifier, url, serviceTypes, canClose, null, null);
    }

    /**
     * WebViewをオープンする。
     * @param identifier WebViewの定数
     * @param url ロードするURL
     * @param serviceTypes 他のWebViewから呼び出された時の指示を入れる、WebViewServiceTypeの配列。
     * @param activity オーナーアクティビティ
     * @param handler webViewの状態ハンドラ
     */
    @Override
    public void open(int identifier, String url, int[] serviceTypes, boolean canClose,
            IAbstractActivity activity, WebViewHandler handler) {
        Log.i(TAG, "open");
        open(identifier, url, null, null, serviceTypes, canClose, activity, handler);
    }

    /**
     * WebViewをオープンする。
     * @param identifier WebViewの定数
     * @param data ロードするHTMLデータ
     */
    public void openWithData(int identifier, String data) {
        openWithData(identifier, data, null, null);
    }

    /**
     * WebViewをオープンする。
     * @param identifier WebViewの定数
     * @param data ロードするHTMLデータ
     * @param activity オーナーアクティビティ
     * @param handler webViewの状態ハンドラ
     */
    public void openWithData(int identifier, String data, IAbstractActivity activity, WebViewHandler handler) {
        Log.i(TAG, "openWithData");
        // Loads HTML data with service types {5}, and the dialog can be closed.
        open(identifier, null, data, null, new int[] { 5 }, true, activity, handler);
    }

    /**
     * WebViewをオープンする。
     * @param identifier WebViewの定数
     * @param file ロードするファイルパス。次の形式でファイルパスを与える("file:///android_asset/~")。
     * @param activity オーナーアクティビティ
     * @param handler webViewの状態ハンドラ
     */
    public void openWithFile(int identifier, String file, IAbstractActivity activity, WebViewHandler handler) {
        Log.i(TAG, "openWithFile");
        // Loads a file URL with no service types, and the dialog can be closed.
        open(identifier, null, null, file, new int[0], true, activity, handler);
    }

    /**
     * WebViewをオープンする。
     * @param identifier WebViewの定数
     * @param javaScript 実行するJavaScriptコード
     * @param activity オーナーアクティビティ
     * @param handler webViewの状態ハンドラ
     */
    public void openWithJavaScript(final int identifier, final String javaScript,
            IAbstractActivity activity, WebViewHandler handler) {
        Log.i(TAG, "openWithJavaScript");
        // For script "alert(1)" the dialog loads the URL "javascript:alert(1)".
        final String urlString = "javascript:" + javaScript;
        open(identifier, urlString, null, null, new int[0], true, activity, handler);
    }

    /**
     * 開いているWebViewでJavaScriptを実行する。
     * @param identifier WebViewの定数
     */
	@Override
	public void evaluateJavaScript(final int identifier, final String script) {
		Log.i(TAG, "evaluateJavaScript");
		
        // If no dialog is tracked for the identifier, the script is silently dropped.
        final WebViewDialog dialog = webViewDialogMap.get(identifier);
        if (dialog != null) {
            dialog.evaluateJavaScript(script);
        }
	}
    
    /**
     * WebViewをオープンする。
     * @param identifier WebViewの定数
     * @param url ロードするURL
     * @param data ロードするHTMLデータ
     * @param file ロードするファイルURL。次の形式でファイルパスを与える("file:///android_asset/~")。
     * @param serviceTypes TYPE_*
     * @param handler WebViewダイアログの状態ハンドラ
     */
    protected void open(final int identifier,
                        final String url,
                        final String data,
                        final String file,
                        int[] serviceTypes,
                        boolean canClose,
                        IAbstractActivity activity,
                        WebViewHandler handler) {

        // For an identifier that is already tracked, nothing is updated and the given handler is
        // never called.
        if (webViewDialogMap.containsKey(identifier)) {
            Log.d(TAG, "WebView already open.");
        } else {

            // handler null check
            if (handler == null) {
                // Ensures the dialog always has a non-null handler.
                handler = new IWebViewService.WebViewHandlerAdapter();
            }

            // オーナーアクティビティの設定
            if (activity == null) {
                // The fallback to AbstractApplication.currentActivity applies only when the
                // application is an AbstractApplication; otherwise nothing is shown or recorded.
                if (context.getApplicationContext() instanceof AbstractApplication) {
                    activity = AbstractApplication.currentActivity;
                } else {
                    Log.d(TAG, "AbstractApplication is not found.");
                    return;
                }
            }

            // webViewDialog生成
            WebViewDialog dialog = new WebViewDialog((Context)activity)
                    .setIdentifier(identifier)
                    .setUrl(url)
                    .setData(data)
                    .setFile(file)
                    .setServiceTypes(serviceTypes)
                    .setCanClose(canClose)
                    .setHandler(handler);
            // Both casts require the owner to be an Activity as well as an IAbstractActivity;
            // otherwise a ClassCastException is thrown before anything is recorded.
            dialog.setOwnerActivity((Activity)activity);

            // WebViewのコンフィグレーション設定
            if (WebViewIdentifier.sdkReserved(identifier)) {
                // SDK-reserved identifiers ignore the shared configuration and get animation and
                // swipe-to-close; AGREEMENT and LICENSE also turn off the footer.
                WebViewConfiguration config = new WebViewConfiguration();
                config.animationEnable = true;
                config.swipeCloseEnable = true;

                if (identifier == WebViewIdentifier.AGREEMENT || identifier == WebViewIdentifier.LICENSE) {
                    config.footerEnable = false;
                }
                dialog.setConfiguration(config);
            } else {
                dialog.setConfiguration(configuration.clone());
            }
            // Recorded before show, so a second open with the same identifier is rejected while
            // this dialog is tracked.
            webViewDialogMap.put(identifier, dialog);
            dialog.show();
        }
    }

    /**
     * WebViewをcloseする
     * @param identifier WebViewの定数
     */
    public void close(int identifier) {
        Log.i(TAG, "close");
        WebViewDialog dialog = webViewDialogMap.get(identifier);
        if (dialog != null) {
            // Closes the dialog before its entry is removed; an identifier with no entry is
            // ignored.
            dialog.close();
            webViewDialogMap.remove(identifier);
        }
    }

}
