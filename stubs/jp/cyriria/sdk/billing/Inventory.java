// Part of the stand-in for the Play billing helper (see IabHelper): the store listings and the
// owned purchases an inventory query found, by sku.
package jp.cyriria.sdk.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails> skuMap = new LinkedHashMap<String, SkuDetails>();
    private final Map<String, Purchase> purchaseMap = new LinkedHashMap<String, Purchase>();

    public boolean hasDetails(String sku) {
        return skuMap.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(purchaseMap.values());
    }

    public void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }

    /** Forgets the purchase of the sku, e.g. once it has been consumed. */
    public void erasePurchase(String sku) {
        purchaseMap.remove(sku);
    }

    void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getSku(), details);
    }
}
