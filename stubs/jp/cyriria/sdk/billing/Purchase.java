// Part of the stand-in for the Play billing helper (see IabHelper): an order, read from the
// purchase JSON the store answers, with the store's signature of it.
package jp.cyriria.sdk.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads order id, sku, payload and token with optString, absent ones as empty; unlike Play's
 * helper it keeps no package name, time or state.
 */
public class Purchase {
    private final String itemType;
    private final String orderId;
    private final String sku;
    private final String developerPayload;
    private final String token;
    private final String originalJson;
    private final String signature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject object = new JSONObject(jsonPurchaseInfo);
        orderId = object.optString("orderId");
        sku = object.optString("productId");
        developerPayload = object.optString("developerPayload");
        token = object.optString("purchaseToken");
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
