/*
 * Shows a full-screen WebView dialog with an optional header (close button) and footer (back,
 * forward, reload). It loads a URL, inline HTML or a file, exposes the platform's JavaScript
 * service objects to the page, and routes navigations by scheme. The builder setters must all run
 * before the first show(), because init() reads configuration, serviceTypes, url, data and file
 * only then. WebViewCallBack sets the shared finished flag, and close() checks it to decide
 * whether each service still needs a cancel or close notification. The slide animations park and
 * restore onSwipeTouchListener so a swipe cannot start a second close while one is running.
 */
package jp.cyriria.sdk.utilities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.cyriria.sdk.activities.IAbstractActivity;
import jp.cyriria.sdk.js.IServiceJs;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.models.internal.WebViewIdentifier;
import jp.cyriria.sdk.services.AgreementService;
import jp.cyriria.sdk.services.AgreementService_;
import jp.cyriria.sdk.services.AuthorizerService;
import jp.cyriria.sdk.services.AuthorizerService_;
import jp.cyriria.sdk.services.CommunityService;
import jp.cyriria.sdk.services.CommunityService_;
import jp.cyriria.sdk.services.LicenseService;
import jp.cyriria.sdk.services.LicenseService_;
import jp.cyriria.sdk.services.Platform;
import jp.cyriria.sdk.services.Platform_;
import jp.cyriria.sdk.services.SNSService;
import jp.cyriria.sdk.services.SNSService_;
import jp.cyriria.sdk.services.TermsService;
import jp.cyriria.sdk.services.TermsService_;
import jp.cyriria.sdk.services.WebViewService;
import jp.cyriria.sdk.services.WebViewService_;
import jp.cyriria.sdk.services.interfaces.IWebViewService;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;

public class WebViewDialog extends Dialog {
    private static String TAG = WebViewDialog.class.getSimpleName();

	/**
	 * Guards init() so the views, window settings and first load happen only on the first show();
	 * later shows reuse them.
	 */
	protected boolean initialized = false;

    /**
     * Passed to every handler callback. WebViewIdentifier.sdkReserved on it decides whether
     * session headers are sent and how closeAction picks the screen to close.
     */
    protected int identifier;
    /**
     * Each entry is resolved through platform.getServiceJs and added as a JavaScript interface. If
     * the array is null, the loop throws and the exception is only logged.
     */
    protected int[] serviceTypes;
    /**
     * url, data and file are tried in that order in initView, and only the first non-null one is
     * loaded.
     */
    protected String url = null;
    protected String data = null;
    protected String file = null;
    /**
     * Sets whether the close button is enabled and whether the back key closes the dialog.
     */
    protected boolean canClose;
    /**
     * Must be set before show(), since init and initView read it without a null check.
     */
    protected WebViewConfiguration configuration;
    protected IWebViewService.WebViewHandler handler;

    /**
     * Service singletons fetched in init. closeAction and close read and clear their
     * useWebView-style flags.
     */
    Platform platform;
    WebViewService webViewService;
    SNSService snsService;
    AuthorizerService authorizerService;
    CommunityService communityService;
    TermsService termsService;
    AgreementService agreementService;
    LicenseService licenseService;

    /**
     * Set to true by WebViewCallBack once the page reports a result, so close() skips the
     * cancel/close notifications it would otherwise send. Reset to false on each initView.
     */
    private boolean finished = false;
    /**
     * Only the swipe callbacks change it, so a back-key close slides out in whatever direction was
     * last set (right at first).
     */
    private int finishDirection = 0;  // 0:right 1:left

    ViewGroup root;
    LinearLayout header;
    LinearLayout footer;
    TextView titleView;
    ImageView closeBtn;
    ImageView backwardBtn;
    ImageView forwardBtn;
    ImageView refleshBtn;
    WebView webView;

    /**
     * Null when swipe-to-close is disabled or while a slide animation runs; dispatchTouchEvent
     * checks for null.
     */
    private OnSwipeTouchListener onSwipeTouchListener;

    public WebViewDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before any content is added, and init adds
        // content only after show() has triggered onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }

    /**
     * Each setter returns this so calls can be chained. The values take effect only when init runs
     * on the first show().
     */
    public WebViewDialog setIdentifier(int identifier) {
    	this.identifier = identifier;
    	return this;
    }
    public WebViewDialog setUrl(final String url) {
        this.url = url;
        return this;
    }
    public WebViewDialog setData(String data) {
        this.data = data;
        return this;
    }
    public WebViewDialog setFile(String file) {
        this.file = file;
        return this;
    }
    public WebViewDialog setServiceTypes(int[] serviceTypes) {
        this.serviceTypes = serviceTypes;
        return this;
    }
    public WebViewDialog setCanClose(boolean canClose) {
        this.canClose = canClose;
        return this;
    }
    public WebViewDialog setConfiguration(WebViewConfiguration configuration) {
    	this.configuration = configuration;
    	return this;
    }
    public WebViewDialog setHandler(IWebViewService.WebViewHandler handler) {
    	this.handler = handler;
    	return this;
    }

    protected void init() {

        // Services are fetched before initView because the view setup and the session-header logic
        // use platform.
        this.platform = Platform_.getInstance_(this.getContext());
        this.webViewService = WebViewService_.getInstance_(this.getContext());
        this.snsService = SNSService_.getInstance_(this.getContext());
        this.authorizerService = AuthorizerService_.getInstance_(this.getContext());
        this.communityService = CommunityService_.getInstance_(getContext());
        this.termsService = TermsService_.getInstance_(getContext());
        this.agreementService = AgreementService_.getInstance_(getContext());
        this.licenseService = LicenseService_.getInstance_(getContext());

        this.initView();

        Window window = this.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        // Zero dim and a transparent background let the area left by the inset margins show
        // whatever lies behind the dialog.
        params.dimAmount = 0;
        window.setAttributes(params);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Window animations are turned off because the root view runs its own slide animations
        // instead.
        window.setWindowAnimations(0);
        this.setCanceledOnTouchOutside(false);

        if (configuration.swipeCloseEnable) {
            // A swipe records its direction before closing, so the fade-out slides the same way:
            // right gives +width, left gives -width.
            onSwipeTouchListener = new OnSwipeTouchListener() {
                public void onSwipeRight() {
                    finishDirection=0;
                    closeAction();
                }
                public void onSwipeLeft() {
                    finishDirection=1;
                    closeAction();
                }
            };
        }

    }

    @SuppressLint({"SetJavaScriptEnabled","DefaultLocale","AddJavascriptInterface"})
    protected void initView() {
        // DynR looks up layout and view IDs by name at runtime instead of using compiled R
        // constants.
        View view = getLayoutInflater().inflate(DynR.layout(getContext(), "webview"), null);
        this.addContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        this.root = (ViewGroup)findViewById(DynR.id(getContext(), "root"));
        this.header = (LinearLayout)findViewById(DynR.id(getContext(), "header"));
        this.footer = (LinearLayout)findViewById(DynR.id(getContext(), "footer"));
        webView = (WebView)findViewById(DynR.id(getContext(), "webView"));
        this.backwardBtn = (ImageView)findViewById(DynR.id(getContext(), "backwardBtn"));
        this.forwardBtn  = (ImageView)findViewById(DynR.id(getContext(), "forwardBtn"));
        this.refleshBtn  = (ImageView)findViewById(DynR.id(getContext(), "refleshBtn"));
        this.closeBtn    = (ImageView)findViewById(DynR.id(getContext(), "closeBtn"));
        this.titleView   = (TextView)findViewById(DynR.id(getContext(), "titleView"));

        WebViewConfiguration.EdgeInsets insets = this.configuration.edgeInsets;
        // Insets are fractions of the display size. If either pair adds up to 1.0 or more there
        // would be no room left, so all four insets fall back to zero.
        if(insets.left + insets.right >= 1.0f || insets.top + insets.bottom >= 1.0f) {
            Log.d(TAG, "WebView insets must be (insets.left + insets.right <= 1.0f) and (insets.top + insets.bottom <= 1.0f).");
            insets = new WebViewConfiguration.EdgeInsets(0.0f,0.0f,0.0f,0.0f);
        }
        Point size = getDisplaySize();
        // Example: on a 1080x1920 display, left 0.1 and top 0.05 give a 108 px left margin and a
        // 96 px top margin.
        int left = (int)(size.x * insets.left);
        int top = (int)(size.y * insets.top);
        int right = (int)(size.x * insets.right);
        int bottom = (int)(size.y * insets.bottom);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)this.root.getLayoutParams();
        params.setMargins(left,top,right,bottom);
        this.root.setLayoutParams(params);

        if (this.configuration.headerEnable == false) {
            this.header.setVisibility(View.GONE);
        } else {
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        // The header close button always closes by this dialog's own identifier,
                        // unlike closeAction, which remaps reserved identifiers.
                        webViewService.close(identifier);
                }
            });
        }
        if (this.configuration.footerEnable == false) {
            this.footer.setVisibility(View.GONE);
        } else {
            backwardBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        webView.goBack();
                }
            });
            forwardBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        webView.goForward();
                }
            });
            refleshBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        webView.reload();
                }
            });

        }

        WebSettings settings = webView.getSettings();
        // JavaScript must be enabled for the page to call the service objects added below.
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.setWebChromeClient(new CustomWebChromeClient());

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Fires on every page finish, including later in-page navigations, not only the
                // first load.
                handler.onLoad(identifier);
            }
            // listen url scheme
            public boolean shouldOverrideUrlLoading(WebView webview, String url) {

                boolean handled = true;
                String scheme = url.split("://")[0];

                // For the SDK scheme the query is parsed into paramsMap, and a repeated name keeps
                // its last value. If parsing fails the map stays empty, so usersLogin sees a null
                // status and reports a failure with SYError.EXCEPTION. An SDK-scheme URL that
                // matches no action stays handled, so it is not loaded.
                if(url.startsWith("enishsdk://") == true) {
                    final WebViewCallBack callBack = new WebViewCallBack();
                    final HashMap<String, String> paramsMap = new HashMap<String, String>();
                    try {
                        List<NameValuePair> params = URLEncodedUtils.parse(new URI(url), "UTF-8");
                        for (NameValuePair param : params) {
                            paramsMap.put(param.getName(), param.getValue());
                        }
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                    // Matches are plain substrings anywhere in the URL, checked in this order, so
                    // the first action name found wins.
                    if (url.contains("usersloginaction")){ // login

                            handled = callBack.usersLogin(paramsMap);

                    } else if (url.contains("userloginbymailaddressaction")) { // mail addr login

                            handled = callBack.usersLogin(paramsMap);

                    } else if (url.contains("usersettingsaction")) { // settings

                            handled = callBack.usersSetting(paramsMap);

                    } else if (url.contains("externalsconnecttoaction")) { // sns connect

                            handled = callBack.snsConnect(paramsMap);

                    } else if (url.contains("externalsloginbyaction")) { // sns login

                            handled = callBack.usersLogin(paramsMap);

                    }

                } else if(configuration.schemes != null && Arrays.asList(configuration.schemes).contains(scheme)) {

                    // A scheme registered in configuration is handed whole to the handler, and
                    // handled stays true so the WebView does not navigate.
                    handler.onReceiveMessage(identifier, url);

                } else if(url.toLowerCase(Locale.getDefault()).startsWith("http") || url.toLowerCase(Locale.getDefault()).startsWith("https")
                		|| url.toLowerCase(Locale.getDefault()).startsWith("file")) {
                    Log.v(TAG, "webview->url:"+url);
                    // Returning false lets the WebView load http, https and file URLs itself.
                    handled = false;
                } else {
                    try {
                        // Any other scheme is offered to other apps. FLAG_ACTIVITY_NEW_TASK is
                        // required because the activity is started from the application context.
                        // If no app can open it, the error is logged and the URL is still treated
                        // as handled.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().getApplicationContext().startActivity(i);
                    } catch (Exception e) {
                        Log.d("TAG", "Webview Lauch Application by URL Scheme Error:" + e.getMessage());
                    }
                }

                //false will cause the webview to load the url, not take any action on this

                return handled;
            }
        });

        try {
            // An exception from any service stops the remaining registrations, but the dialog
            // still goes on to load content.
            for (int serviceType : serviceTypes) {
            	IServiceJs service = this.platform.getServiceJs(serviceType);
                String name = this.getServiceName(service);
                service.setWebview(webView);
                webView.addJavascriptInterface(service, name);
                Log.d("WebView", "Add service " + name);
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }

        // The back key checks canClose separately in dispatchKeyEvent.
        closeBtn.setEnabled(canClose);

        finished = false;

        if(this.url != null) {
            // Reserved SDK screens get the current session ID under two header names. With no
            // session, the URL loads with an empty header map.
            if (WebViewIdentifier.sdkReserved(identifier)) {
                HashMap<String, String> extraHeaders = new HashMap<String, String>();
                if (this.platform.getSessionId() != null) {
                    extraHeaders.put("CYRIRIA_SESSID", this.platform.getSessionId());
                    extraHeaders.put("session_id", this.platform.getSessionId());
                }
                webView.loadUrl(this.url, extraHeaders);
            } else {
                webView.loadUrl(this.url);
            }
        } else if(this.data != null) {
            // The MIME type carries the charset so non-ASCII HTML decodes as UTF-8.
            this.webView.loadData(data, "text/html; charset=utf-8", "utf-8");
        } else if(this.file != null) {
            String url;
            if (new File(this.file).exists() == true) {
                url = "file://" + this.file;
            } else {
                url = "file:///android_asset/" + this.file;
            }
            webView.loadUrl(url);
        }
    }

    public void show() {
        // super.show() runs first so onCreate has requested the no-title feature before init adds
        // content and changes the window attributes.
        super.show();

        if (!this.initialized) {
            this.init();
            this.initialized = true;
        }

        // The slide-in runs on every show, not only the first.
        if(this.configuration.animationEnable) {
            this.startFadeInAnimation();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The gesture detector only observes events; every event still goes through normal
        // dispatch to the WebView.
        if (onSwipeTouchListener != null)
        onSwipeTouchListener.getGestureDetector().onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Reserved identifiers are remapped to the screen of whichever service currently uses the
     * WebView. Later checks override earlier ones, so with several flags set the license screen
     * wins. If no flag is set, screen 0 is closed.
     */
    private void closeAction() {

        if (WebViewIdentifier.sdkReserved(this.identifier) == true) {

        	int screenToClose = 0;
            if(this.authorizerService.authorizingByWebView) {
            	screenToClose = this.authorizerService.currentAuthType;
            }
            if(this.snsService.useWebView) {
            	screenToClose = WebViewIdentifier.SNS_CONNECTTO;
            }
            if(this.communityService.useWebView) {
            	screenToClose = WebViewIdentifier.COMMUNITY_OPEN;
            }
    		if(this.termsService.useWebView) {
    			screenToClose = WebViewIdentifier.TERMS_AGREEMENT;
        	}
    		if(this.agreementService.useWebView) {
    			screenToClose = WebViewIdentifier.AGREEMENT;
        	}
    		if(this.licenseService.useWebView) {
    			screenToClose = WebViewIdentifier.LICENSE;
        	}

            this.webViewService.close(screenToClose);
        } else {
            this.webViewService.close(identifier);
        }
    }

    public void close() {

    	// The authorizer's cancel callback runs only when the page has not reported a result, but
    	// its flag is cleared in either case.
    	if(this.authorizerService.authorizingByWebView) {
    		if (finished == false)
            this.authorizerService.onCancel();
                this.authorizerService.authorizingByWebView = false;
        }

        if(this.snsService.useWebView) {
        	if (finished == false)
                this.snsService.connectHandler.onFailure(ApplicationError.canceledError());
            this.snsService.useWebView = false;
        }

        if(this.communityService.useWebView) {
        	if (finished == false)
                this.communityService.openHandler.onClose();
        	this.communityService.useWebView = false;
        }
		// Terms gets no notification here; its flag is only cleared.
		if(this.termsService.useWebView) {
			this.termsService.useWebView = false;
    	}
		if(this.agreementService.useWebView) {
			if (finished == false)
	            this.agreementService.agreementHandler.onClose();
			this.agreementService.useWebView = false;
    	}
		if(this.licenseService.useWebView) {
			if (finished == false)
	            this.licenseService.licenseHandler.onClose();
			this.licenseService.useWebView = false;
    	}

        // With animation, dismiss and handler.onClose run when the fade-out ends, in that order.
        // Without animation, onClose is called before dismiss.
        if(this.configuration.animationEnable) {
            this.startFadeOutAnimation();
        } else {
            this.handler.onClose(identifier);
            this.dismiss();
        }
    }

    @SuppressLint("AddJavascriptInterface")
	public void evaluateJavaScript(final String javaScript) {
        // WebView calls must run on the UI thread, so this relies on the dialog having an owner
        // activity.
        this.getOwnerActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // From KitKat on, evaluateJavascript returns the result, JSON-encoded, through the
                // callback.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(javaScript, new ValueCallback<String>() {

                        @Override
                        public void onReceiveValue(String value) {
                            handler.onEvaluateJavaScript(identifier, value);
                        }
                    });
                } else {
                    // Older versions add a bridge object and run a javascript: URL that passes the
                    // expression to it. For example, "1+2" becomes
                    // "javascript:androidObject.callback(1+2)". Bridge methods are called on a
                    // WebView background thread, not the UI thread.
                    Object androidObject = new Object() {
                        @JavascriptInterface
                        public void callback(String result) {
                        	handler.onEvaluateJavaScript(identifier, result);
                        }
                    };
                    webView.addJavascriptInterface(androidObject, "androidObject");
                    webView.loadUrl("javascript:" + "androidObject.callback(" + javaScript + ")");
                }
            }
        });
    }

    protected String getServiceName(IServiceJs service) {
        // Example: a service class named "FooJs_" is exposed to the page as "FooService".
        return service.getClass().getSimpleName().replaceAll("Js_","Service");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // A back-key press closes the dialog only when canClose is set.
        if (e.getAction() == KeyEvent.ACTION_DOWN) {
            if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // back action
                if (canClose) {
                    this.closeAction();
                }
            }
        }
        // Other keys go on to the page.
        return e.getKeyCode() != KeyEvent.KEYCODE_BACK && super.dispatchKeyEvent(e);
    }

	public void startFadeInAnimation() {
		Point size = getDisplaySize();
		// Slides the root in from one screen width to the right over 300 ms. Fill-after keeps it
		// at its final position.
		TranslateAnimation animation = new TranslateAnimation(size.x,0,0,0);
		animation.setFillAfter(true);
		animation.setFillEnabled(true);
		animation.setDuration(300);
		animation.setAnimationListener(
				new Animation.AnimationListener(){
					// swipe listener held back while the animation runs
					OnSwipeTouchListener listener;

					public void onAnimationEnd(Animation animation){
						// The enable toggles are posted to root's message queue rather than
						// applied inside the animation callback.
						root.post(new Runnable() {
							@Override public void run() {
								header.setEnabled(true);
								footer.setEnabled(true);
					        }
					    });
			        	onSwipeTouchListener = listener;
					}
					public void onAnimationRepeat(Animation animation){
					}
					public void onAnimationStart(Animation animation){
						root.post(new Runnable() {
							@Override public void run() {
								header.setEnabled(false);
								footer.setEnabled(false);
								}
						});
			        	listener = onSwipeTouchListener;
			        	onSwipeTouchListener=null;
					}
				});

		root.startAnimation(animation);
	}
	public void startFadeOutAnimation() {
		Point size = getDisplaySize();

		TranslateAnimation animation;
	    // Direction 0 slides out to the right by one display width, direction 1 to the left. Any
	    // other value leaves the view in place for the 300 ms.
	    switch (this.finishDirection) {
		case 0:
			animation = new TranslateAnimation(0,size.x,0,0);
			break;
		case 1:
			animation = new TranslateAnimation(0,-size.x,0,0);
			break;
		default:
			animation = new TranslateAnimation(0,0,0,0);
			break;
		}

		animation.setFillAfter(true);
		animation.setFillEnabled(true);
		animation.setDuration(300);
		animation.setAnimationListener(
				new Animation.AnimationListener(){
					public void onAnimationEnd(Animation animation){
						WebViewDialog.this.dismiss();
						handler.onClose(identifier);
					}
					public void onAnimationRepeat(Animation animation){
					}
					public void onAnimationStart(Animation animation){
						root.post(new Runnable() {
							@Override public void run() {
								header.setEnabled(false);
								footer.setEnabled(false);
								}
							});
						// Swipe handling stays off for the rest of the dialog's life, since
						// nothing restores it after the fade-out.
						onSwipeTouchListener=null;
					}
				});

		root.startAnimation(animation);
	}
	protected Point getDisplaySize() {
		Display disp = getWindow().getWindowManager().getDefaultDisplay();
        Point size;
        // Display.getSize exists only from HONEYCOMB_MR2 on, so older devices use the deprecated
        // width and height getters.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
        	size = new Point(disp.getWidth(), disp.getHeight());
        } else {
        	size = new Point();
        	disp.getSize(size);
        }
        return size;
	}


    /**
     * Bridges the page's file inputs to an image picker started by the owner activity. The result
     * comes back through a listener that works only if the owner implements IAbstractActivity.
     */
    protected class CustomWebChromeClient extends WebChromeClient{

	    ValueCallback<Uri> mUploadMsg;
	    ValueCallback<Uri[]> mFilePathCallback;
	    IAbstractActivity.OnActivityResultListener listener;


		@Override
	    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
	            // The newer callback is saved, then the legacy path runs with a null uploadMsg, so
	            // the result goes to mFilePathCallback. Returning true tells the WebView the
	            // callback will be answered.
	            mFilePathCallback = filePathCallback;
	    		openFileChooser(null, null, null); // チーザー起動
	            return true;
	    }

		@Override
	    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			Log.v("webview","openFileChooseropenFileChooser");
	        this.mUploadMsg = uploadMsg;
	        // Only openable image content is offered, whatever the page asked for.
	        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
	        i.addCategory(Intent.CATEGORY_OPENABLE);
	        i.setType("image/*");
	        try {
		        final IAbstractActivity activity = (IAbstractActivity) getOwnerActivity();

		        // A one-shot listener: it answers the pending callback for FILECHOOSER_RESULTCODE,
		        // then unregisters itself.
		        this.listener =	new IAbstractActivity.OnActivityResultListener()
		        {
					@Override
					public void onActivityResult(int requestCode, int resultCode, Intent data) {
						android.util.Log.i("Java", "onActivityResult called with currentActivity = " + this);
						if( requestCode == FILECHOOSER_RESULTCODE )
						{
							Uri result = null;
							// A cancelled picker or an empty result passes null. For the array
							// callback that means null, not an empty array.
							if (null == data || resultCode != Activity.RESULT_OK) {
								result = null;
							} else {
								result = data.getData();
							}
							// The legacy callback takes precedence, and it is cleared after use.
							if (mUploadMsg != null){
								mUploadMsg.onReceiveValue(result);
								mUploadMsg = null;
							} else if (mFilePathCallback != null) {
			                    mFilePathCallback.onReceiveValue(result == null ? null : new Uri[]{result});
			                }
							activity.removeActivityResultListener(listener);
						}
					}
		        };

		        activity.addActivityResultListener(this.listener);

            } catch (ClassCastException e) {
                // If the owner is not an IAbstractActivity, no listener is registered, but the
                // picker is still started.
                e.printStackTrace();
            }

	        getOwnerActivity().startActivityForResult(Intent.createChooser(i,"File Chooser"), FILECHOOSER_RESULTCODE);

	    }

	    // オーバーロード
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType){
	    	openFileChooser(uploadMsg, acceptType, "");
	    }

	    // オーバーロード
		public void openFileChooser(ValueCallback<Uri> uploadMsg){
	    	openFileChooser(uploadMsg, "", "");
	    }

    }

	/**
	 * Request code used to start the picker and checked in the result listener.
	 */
	public static final int FILECHOOSER_RESULTCODE = 1;

    /**
     * Handles SDK-scheme actions. Each handler sets finished, reports the outcome to a service,
     * closes a screen through webViewService and returns true so the WebView does not load the
     * URL.
     */
    public class WebViewCallBack {

            // The page's failure code; a missing or non-numeric one gives SYError.EXCEPTION.
            private int code(HashMap<String, String> paramsMap) {
                try {
                    return Integer.valueOf(paramsMap.get("code"));
                } catch (NumberFormatException e) {
                    return SYError.EXCEPTION;
                }
            }

            public boolean usersLogin(HashMap<String, String> paramsMap){
        		Log.i(TAG, "WebViewCallBack.usersLogin");

            	// Only the exact status "success" counts as success. For example,
            	// "status=error&code=401" reports SYError code 401 with "error_code:401" in the
            	// message.
            	String status = paramsMap.get("status");
        		finished=true;
                if(status != null && status.equals("success")) {
                	authorizerService.onSuccess();
                } else {
                	authorizerService.onFailure(new SYError(code(paramsMap),"Login has failed. error_code:"+paramsMap.get("code"),new JSONObject()));
                }
                // Closes the authorizer's current screen rather than this dialog's identifier.
                webViewService.close(authorizerService.currentAuthType);

                return true;
            }

            public boolean usersSetting(HashMap<String, String> paramsMap){
        		Log.i(TAG, "WebViewCallBack.usersSetting");

        		finished=true;
                // Settings always reports success, whatever parameters the page sent.
                authorizerService.onSuccess();
                webViewService.close(authorizerService.currentAuthType);

                return true;
            }

            public boolean snsConnect(HashMap<String, String> paramsMap){
        		Log.i(TAG, "WebViewCallBack.snsConnect");

        		finished=true;
            	String status = paramsMap.get("status");
                if(status != null && status.equals("success")) {
                	snsService.connectHandler.onConnected();
                } else {
                	snsService.connectHandler.onFailure(new SYError(code(paramsMap),"SNS Connect has failed. error_code:"+paramsMap.get("code"),new JSONObject()));
                }
                // SNS connect always closes the fixed SNS_CONNECTTO screen.
                webViewService.close(WebViewIdentifier.SNS_CONNECTTO);

                return true;
            }
        }

}
