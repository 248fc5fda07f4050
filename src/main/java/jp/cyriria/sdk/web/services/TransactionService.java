/*
 * Sends the two deposit requests of a purchase under /users/{guid}/deposits. startDeposit posts
 * the product id and returns a Deposit. createDepositByReceipt posts the store's receipt fields to
 * /receipt and returns the resulting CurrencyInfo. Each method builds its JSON body before calling
 * the shared HttpClient, and JSON errors go to the handler's onFailure without a request.
 */
package jp.cyriria.sdk.web.services;

import android.net.Uri;

import jp.cyriria.sdk.models.CurrencyInfo;
import jp.cyriria.sdk.models.Deposit;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.web.HttpClient;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purchases: a deposit is started before the store's purchase flow, and completed with the
 * store's receipt, which credits the product's currency to the user.
 */
@EBean(scope = EBean.Scope.Singleton)
public class TransactionService {

    /**
     * Set by TransactionService_.init_ to HttpClient_'s shared instance.
     */
    @Bean
    protected HttpClient client;

    public void startDeposit(String guid, String productId, ModelHttpResponseHandler<Deposit> handler) {
        try {
            JSONObject body = new JSONObject();
            body.put("product_id", productId);
            // The body is {"product_id": productId}, posted to the bare deposits path, for example
            // /users/u1/deposits.
            client.post(path(guid), body, Deposit.class, handler);
        } catch (JSONException e) {
            handler.onFailure(new SYError(e, new JSONObject()));
        }
    }

    /**
     * payload is the deposit id; receipt is the purchase's original JSON. A receipt already
     * deposited fails with 10405.
     */
    public void createDepositByReceipt(String guid, String orderId, String productId, String payload, String receipt,
                                       String signature, String developerPayload, String store, String priceLocale,
                                       String priceMicro, ModelHttpResponseHandler<CurrencyInfo> handler) {
        try {
            // Every field is sent as the string given, priceMicro included, so any number
            // formatting is up to the caller. JSONObject.put with a null value removes that key
            // instead of adding it.
            JSONObject body = new JSONObject();
            body.put("order_id", orderId);
            body.put("product_id", productId);
            body.put("payload", payload);
            body.put("receipt", receipt);
            body.put("signature", signature);
            body.put("developer_payload", developerPayload);
            body.put("store", store);
            body.put("price_locale", priceLocale);
            body.put("price_micro", priceMicro);
            // For guid "u1", this posts to /users/u1/deposits/receipt.
            client.post(path(guid) + "/receipt", body, CurrencyInfo.class, handler);
        } catch (JSONException e) {
            handler.onFailure(new SYError(e, new JSONObject()));
        }
    }

    /**
     * The guid is percent-encoded so it stays a single path segment.
     */
    private static String path(String guid) {
        return "/users/" + Uri.encode(guid) + "/deposits";
    }
}
