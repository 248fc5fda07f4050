/*
 * Opens the community site's login page in a web view for the current session and closes it again,
 * keeping the caller's handler and marking that a web view is in use.
 */
package jp.cyriria.sdk.services;

import android.util.Log;

import jp.cyriria.sdk.models.internal.WebViewIdentifier;
import jp.cyriria.sdk.services.interfaces.ICommunityService;
import jp.cyriria.sdk.services.interfaces.IPlatform;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class CommunityService implements ICommunityService
{
    /* System variables */
    @Bean(Platform.class)
    IPlatform platform;

    @Bean
    WebViewService webViewService;


    /* Static variables */
    private static final String TAG = "CommunityService";

    public boolean useWebView  = false;

    public OpenHandler openHandler;

    /* Public methods */
    @Override
    public void open(final OpenHandler handler)
    {
        Log.i(TAG, "open");
        openHandler = handler;
        useWebView = true;

        String loginUrl;
        // The query carries a fixed android platform tag, the application id and the current
        // session id as exss, appended in that order as plain concatenation.
        loginUrl = platform.getCommunityUrl() + "/login?pf=android&app_id=" + platform.getApplicationId() + "&exss=" + platform.getSessionId();

        // 10008: community webview type
        webViewService.open(WebViewIdentifier.COMMUNITY_OPEN, loginUrl, new int[]{2, 5});
    }

    @Override
    public void close()
    {
        // Closes by the same identifier that open used.
        webViewService.close(WebViewIdentifier.COMMUNITY_OPEN);
    }
}
