package jp.cyriria.sdk.web.services;

import android.net.Uri;

import jp.cyriria.sdk.models.Agreement;
import jp.cyriria.sdk.web.HttpClient;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

/**
 * The app's documents: usepolicy, tradelaw, currency, privacypolicy. An answer holds type, title,
 * body, version and updated_at.
 */
@EBean(scope = EBean.Scope.Singleton)
public class AgreementService {

    @Bean
    protected HttpClient client;

    public void get(String type, ModelHttpResponseHandler<Agreement> handler) {
        client.get("/agreements/" + Uri.encode(type), null, Agreement.class, handler);
    }
}
