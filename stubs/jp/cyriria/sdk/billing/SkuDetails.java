// Part of the stand-in for the Play billing helper (see IabHelper): a product's store listing, as
// the store describes it in JSON.
package jp.cyriria.sdk.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String json;
    private final String sku;
    private final String type;
    private final String priceMicro;
    private final String priceCurrencyCode;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        json = jsonSkuDetails;
        JSONObject object = new JSONObject(jsonSkuDetails);
        sku = object.getString("productId");
        type = object.getString("type");
        priceMicro = String.valueOf(object.getLong("price_amount_micros"));
        priceCurrencyCode = object.getString("price_currency_code");
    }

    String getSku() {
        return sku;
    }

    /** "inapp" or "subs". */
    String getType() {
        return type;
    }

    /** The price in millionths of the currency unit, e.g. "120000000" for 120. */
    public String getPriceMicro() {
        return priceMicro;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
