/*
 * Lets callers identify web views by their own string ids, while WebViewService_ works with
 * integer ids. idMap and webViewCount give each new string the next integer from 0. The callback
 * handler maps integers back to strings when it sends JSON events to the "WebViewHandler" object
 * through UnitySendMessage. setConfiguration calls WebViewService_ directly on the calling thread,
 * while open, evaluateJavaScript and close go through callInUiThread. evaluateJavaScript and close
 * do nothing for a string that is not in idMap.
 */
package jp.cyriria.sdk.unity.services;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;

import jp.cyriria.sdk.activities.IAbstractActivity;
import jp.cyriria.sdk.services.WebViewService_;
import jp.cyriria.sdk.services.interfaces.IWebViewService;
import jp.cyriria.sdk.unity.activities.CustomActivity;
import jp.cyriria.sdk.utilities.WebViewConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewService extends Service {
	private static final String TAG = "WebViewServicePlagin";
	// コールバック関数
	private static final String HANDLER = "WebViewHandler";
	/**
	 * String id to integer id. The shown code adds entries only in open and never removes them, so
	 * a string reopened after close gets the same number again.
	 */
	private static final HashMap<String, Integer> idMap = new HashMap<String, Integer>();
	/**
	 * Next integer to hand out. It only grows, so valid numbers run from 0 to 9999.
	 */
	private static int webViewCount = 0;
	
	
	/**
	 * WebViewを設定する
	 * @param animationEnable
	 * @param headerEnable
	 * @param footerEnable
	 * @param swipeCloseEnable
	 * @param topInset
	 * @param leftInset
	 * @param bottomInset
	 * @param rightInset
	 * @param schemes
	 */
	public static void setConfiguration(
			boolean animationEnable,
			boolean headerEnable,
			boolean footerEnable,
			boolean swipeCloseEnable,
			float topInset,
			float leftInset,
			float bottomInset,
			float rightInset,
			String[] schemes
			) {
		
		// 設定内容を保持するオブジェクトを生成
		WebViewConfiguration configuration = new WebViewConfiguration();
		configuration.animationEnable = animationEnable;
		configuration.headerEnable = headerEnable;
		configuration.footerEnable = footerEnable;
		configuration.swipeCloseEnable = swipeCloseEnable;
		// The constructor argument order is top, left, bottom, right, which is not the order of
		// this method's parameters (top, left, bottom, right matches, but callers must keep that
		// order).
		configuration.edgeInsets = new WebViewConfiguration.EdgeInsets(topInset, leftInset, bottomInset, rightInset);
		configuration.schemes = schemes;
		
		// Call
		Activity activity = UnityPlayer.currentActivity;
		// This call is not wrapped in callInUiThread and runs on whatever thread calls
		// setConfiguration.
		IWebViewService webViewService =  WebViewService_.getInstance_(activity);
		webViewService.setConfiguration(configuration);
	}
	
	/**
	 * WebViewを開く
	 * @param id
	 * @param url
	 * @param file
	 * @param data
	 * @param javaScript
	 */
	public static void open(
			final String id,
			final String url,
			final String file,
			final String data,
			final String javaScript
			) {
		
		// WebViewのUIは必ずUIスレッドで実装される必要があります
		callInUiThread(new ServiceCommand() {
			@Override
			public void execute() {
				
				// 動的IDを生成、すでに生成済みのものであればそれを使います
				if (!idMap.containsKey(id)) {
					// Example: once the ids 0 through 9999 are assigned, webViewCount is 10000, so
					// a new string is only logged and nothing opens. Strings already mapped can
					// still be reopened.
					if (webViewCount >= 10000) {
						Log.d(TAG, "Too many open webview.");
						return;
					}
					idMap.put(id, webViewCount);
					webViewCount++;
				}
				// The key is either already present or was just added, so get returns a value
				// here.
				int webViewId = idMap.get(id);
				
				// Call
				IAbstractActivity activity = (IAbstractActivity) CustomActivity.instance;
				if (activity == null) {
					Log.i(TAG, "CustomActivity does not exist.");
					return;
				}
				IWebViewService webViewService =  WebViewService_.getInstance_((Context) activity);
				// Only the first non-null source is used, in the order url, file, data,
				// javaScript. If all four are null, nothing opens but the id stays mapped.
				if (url != null) {
					
					// Url
					webViewService.open(
							webViewId,
							url,
							new int[]{},
							true,
							activity,
							new WebViewUnityHandler());
					
				} else if (file != null) {
					
					// Local File
					webViewService.openWithFile(
							webViewId,
							file,
							activity,
							new WebViewUnityHandler());
					
				} else if (data != null) {
					
					// HTML Text
					webViewService.openWithData(
							webViewId,
							data,
							activity,
							new WebViewUnityHandler());
					
				} else if (javaScript != null) {
					
					// Java Script
					webViewService.openWithJavaScript(
							webViewId,
							javaScript,
							activity,
							new WebViewUnityHandler());
				}
			}
		});
	}
	
	/**
	 * WebViewで任意のスクリプトを実行する
	 * @param id
	 * @param javaScript
	 */
	public static void evaluateJavaScript(
			final String id,
			final String javaScript
			) {
		
		// UIスレッドにする
		callInUiThread(new ServiceCommand() {
			
			@Override
			public void execute() {
				
				// 対象のIDがあれば実行する
				if (idMap.containsKey(id)) {
					
					int webViewId = idMap.get(id);
					// Call
					Activity activity = UnityPlayer.currentActivity;
					IWebViewService webViewService =  WebViewService_.getInstance_(activity);
					webViewService.evaluateJavaScript(webViewId, javaScript);
				}
			}
		});
	}
	
	/**
	 * WebViewを閉じる
	 * @param id
	 */
	public static void close(final String id) {
		
		// WebViewのUIは必ずUIスレッドで実装される必要があります
		callInUiThread(new ServiceCommand() {
			@Override
			public void execute() {
				
				// 閉じる
				if (idMap.containsKey(id)) {
					
					int webViewId = idMap.get(id);
					// Call
					Activity activity = UnityPlayer.currentActivity;
					IWebViewService webViewService =  WebViewService_.getInstance_(activity);
					webViewService.close(webViewId);
				}
			}
		});
	}
	
	/**
	 * Turns each web view callback into a JSON string whose "identifier" is the caller's string
	 * id. It sends that string to HANDLER with a method name per event, and a JSONException is
	 * only printed.
	 */
	private static class WebViewUnityHandler implements IWebViewService.WebViewHandler {

		@Override
		public void onClose(int webViewId) {
			
			try {
				JSONObject json = new JSONObject()
					.put("identifier", convertId(webViewId));
				UnityPlayer.UnitySendMessage(HANDLER, "DidClose", json.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onLoad(int webViewId) {

			try {
				JSONObject json = new JSONObject()
					.put("identifier", convertId(webViewId));
				UnityPlayer.UnitySendMessage(HANDLER, "DidLoad", json.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onReceiveMessage(int webViewId, String message) {

			try {
				JSONObject json = new JSONObject()
					.put("identifier", convertId(webViewId))
					.put("message", message);
				UnityPlayer.UnitySendMessage(HANDLER, "DidReceiveMessage", json.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onEvaluateJavaScript(int webViewId, String result) {

			try {
				JSONObject json = new JSONObject()
					.put("identifier", convertId(webViewId))
					.put("result", result);
				UnityPlayer.UnitySendMessage(HANDLER, "DidEvaluateJavaScript", json.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Reverse lookup by linear scan. The result is null if no string id maps to webViewId.
		 */
		private static String convertId(int webViewId) {
			String callerId = null;
			// Each string got a distinct number, so at most one key matches. Example: with idMap
			// {"a"=0, "b"=1}, webViewId 1 returns "b".
			for (String key : idMap.keySet()) {
				int mappedId = idMap.get(key);
				if (mappedId == webViewId) {
					callerId = key;
					break;
				}
			}
			return callerId;
		}
	};
}
