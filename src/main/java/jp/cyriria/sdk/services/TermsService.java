/*
 * Reads and records the user's agreement to the app's terms through a web-layer service, keyed by
 * the platform guid and application id with the platform fixed to "android", and shows the
 * use-policy page in a web view.
 */
package jp.cyriria.sdk.services;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import jp.cyriria.sdk.models.Terms;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.models.internal.WebViewIdentifier;
import jp.cyriria.sdk.services.interfaces.IPlatform;
import jp.cyriria.sdk.services.interfaces.ITermsService;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class TermsService
    implements ITermsService
{

    @Bean(Platform.class)
    IPlatform platform;
    
    @Bean
    jp.cyriria.sdk.web.services.TermsService termService;

    @Bean
    WebViewService webViewService;
    public boolean useWebView = false;

    private static final String TAG = "TermsService";
    private static final String PLATFORM = "android";
    
    public void getStatus(final ModelHttpResponseHandler<Terms> handler) {
        Log.i(TAG, "getStatus");

        termService.get(platform.getGuid(), platform.getApplicationId(), PLATFORM, handler);

    }

    public void agree(final ModelHttpResponseHandler<Terms> handler) {
        Log.i(TAG, "agree");

        // Sends an empty agreement map, unlike the flag overload, which requires at least one flag
        // to be true.
        termService.update(platform.getGuid(), platform.getApplicationId(), PLATFORM, new HashMap<String, String>(), handler);

    }
    
    public void agree(final boolean usepolicy, final boolean tradelaw, final boolean currency, final boolean privacypolicy, final ModelHttpResponseHandler<Terms> handler) {
        Log.i(TAG, "agree");
        
        // When all four flags are false, the call fails at once with the invalid-combination error
        // and sends no request.
        if (!usepolicy && !tradelaw && !currency && !privacypolicy) {
            handler.onFailure(ApplicationError.invalidCombinationOfArgumentsError());
            
        } else {

        	Map<String, String> agreements = new HashMap<String, String>();
           
        	
        	 // usepolicyは"app"キーで送る
        	if (usepolicy) agreements.put("app", "true");
        	// Only flags that are true become keys, each with the value "true"; tradelaw and
        	// currency alone give {tradelaw=true, currency=true}.
        	if (tradelaw) agreements.put("tradelaw", "true");
        	if (currency) agreements.put("currency", "true");
        	if (privacypolicy) agreements.put("privacypolicy", "true");

        	termService.update(platform.getGuid(), platform.getApplicationId(), PLATFORM, agreements, handler);
        }
    }

    public void showTerms() {
        Log.i(TAG, "showTerms");

        // Set before opening, so it stays true even when a dialog with this identifier is already
        // open.
        useWebView = true;
        // For base URL B and application id A this loads B/agreement/usepolicy?app_id=A.
        String url = platform.getBaseUrl() + "/agreement/usepolicy?app_id=" + platform.getApplicationId();
        webViewService.open(WebViewIdentifier.TERMS_AGREEMENT, url, new int[] { 2, 5 });
    }

}
