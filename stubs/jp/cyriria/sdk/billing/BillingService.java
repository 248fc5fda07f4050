// Stand-in for the Play billing service the helper talks to (plain stand-in: it answers unpaid).
// The store's catalogue is billing-catalogue.json beside this class. The purchases the account
// owns live in process, like a Play account they outlive any helper. Whether a purchase gets paid
// is the wallet's decision; the default wallet declines, so the purchase screen answers "user
// canceled". Only tests, in this package, set another wallet.
package jp.cyriria.sdk.billing;

import android.content.Intent;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BillingService {

    /** Decides whether the account pays for a purchase. */
    interface Wallet {
        boolean pay(String sku, String developerPayload);
    }

    static final Wallet DECLINE = new Wallet() {
        @Override
        public boolean pay(String sku, String developerPayload) {
            return false;
        }
    };

    static volatile Wallet wallet = DECLINE;

    /** The purchases the account owns and has not consumed, by sku. */
    static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();

    private static final AtomicLong orders = new AtomicLong();
    private static Map<String, SkuDetails> catalogue;

    private BillingService() {
    }

    /** The store's listing of the sku, or null when the store doesn't sell it. */
    static synchronized SkuDetails getSkuDetails(String sku) {
        if (catalogue == null) {
            catalogue = loadCatalogue();
        }
        return catalogue.get(sku);
    }

    static Purchase[] getOwned() {
        synchronized (owned) {
            return owned.values().toArray(new Purchase[0]);
        }
    }

    /**
     * The purchase screen's answer, made when the screen is launched: RESPONSE_CODE and, when the
     * wallet pays, the purchase data and its signature (the purchase is then owned). A sku not sold
     * in-app answers ITEM_UNAVAILABLE, an owned one ITEM_ALREADY_OWNED; these never reach the screen.
     */
    static Intent buy(String packageName, String sku, String developerPayload, String key) {
        Intent answer = new Intent();
        SkuDetails details = getSkuDetails(sku);
        if (details == null || !IabHelper.ITEM_TYPE_INAPP.equals(details.getType())) {
            return answer.putExtra(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
        }
        synchronized (owned) {
            if (owned.containsKey(sku)) {
                return answer.putExtra(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
            }
            if (!wallet.pay(sku, developerPayload)) {
                return answer.putExtra(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED);
            }
            try {
                long order = orders.incrementAndGet();
                long time = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("orderId", String.format(Locale.US, "GPA.%04d-%04d-%04d-%05d", (time / 100000000) % 10000,
                        (time / 10000) % 10000, time % 10000, order % 100000));
                json.put("packageName", packageName);
                json.put("productId", sku);
                json.put("purchaseTime", time);
                json.put("purchaseState", 0);
                json.put("developerPayload", developerPayload);
                json.put("purchaseToken", UUID.randomUUID().toString().replace("-", "")
                        + UUID.randomUUID().toString().replace("-", ""));
                String data = json.toString();
                String signature = sign(key, data);
                owned.put(sku, new Purchase(IabHelper.ITEM_TYPE_INAPP, data, signature));
                return answer.putExtra(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_OK)
                        .putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, data)
                        .putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, signature);
            } catch (JSONException e) {
                return answer.putExtra(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_ERROR);
            }
        }
    }

    /** Consumes an owned purchase: OK, or ITEM_NOT_OWNED when the account doesn't own it. */
    static int consume(Purchase purchase) {
        synchronized (owned) {
            Purchase current = owned.get(purchase.getSku());
            if (current == null || !current.getToken().equals(purchase.getToken())) {
                return IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
            }
            owned.remove(purchase.getSku());
            return IabHelper.BILLING_RESPONSE_RESULT_OK;
        }
    }

    /** The store's signature of purchase data for the app holding the key. */
    static String sign(String key, String data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(String.valueOf(key).getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            digest.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, SkuDetails> loadCatalogue() {
        Map<String, SkuDetails> details = new LinkedHashMap<String, SkuDetails>();
        try (InputStream in = BillingService.class.getResourceAsStream("billing-catalogue.json")) {
            if (in == null) {
                throw new IllegalStateException("billing-catalogue.json is not on the class path");
            }
            JSONArray items = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < items.length(); i++) {
                SkuDetails item = new SkuDetails(items.getJSONObject(i).toString());
                details.put(item.getSku(), item);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Unreadable billing-catalogue.json", e);
        }
        return details;
    }
}
