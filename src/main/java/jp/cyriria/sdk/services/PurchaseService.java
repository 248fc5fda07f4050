/*
 * Routes each purchase operation to the Google Play implementation when the platform's store
 * setting is "GooglePlay". For any other store it fails the caller's handler with a
 * platform-config error, returns null, returns true or does nothing, depending on the method. The
 * class is a singleton bean whose platform and googlePlay fields are filled by the generated
 * subclass before use. Static helpers keep per-order transaction ids, completion flags and JSON
 * payment details in private SharedPreferences files named by the caller, and hand out request
 * codes from a shared counter.
 */
package jp.cyriria.sdk.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;

import jp.cyriria.sdk.models.ModelList;
import jp.cyriria.sdk.models.Product;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.services.interfaces.IPurchaseService;
import jp.cyriria.sdk.services.purchase.GooglePlay;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.json.JSONException;
import org.json.JSONObject;

@EBean(scope = EBean.Scope.Singleton)
public class PurchaseService implements IPurchaseService {

    /**
     * Shared by every caller through GetRequestCode, which pre-increments, so the first code
     * handed out is 2.
     */
    static int requestCode = 1;

    private final String TAG = "Purchase";

    /**
     * Receives every call when the store is "GooglePlay"; it is assigned by the generated
     * subclass, not by this class.
     */
    @Bean(GooglePlay.class)
    IPurchaseService googlePlay;

    /**
     * Supplies the store name that every delegating method compares against.
     */
    @Bean(Platform.class) Platform platform;

    @Override
    public void init(IPurchaseService.LoadProductsHandler loadProductsHandler) {
        // Case-sensitive exact match, so a value such as "googleplay" takes the failure branch.
        if (platform.getStore().equals("GooglePlay")) {
            googlePlay.init(loadProductsHandler);
        } else {
            // The failure goes to the same handler that success would reach, and it is delivered
            // synchronously before init returns.
            loadProductsHandler.onFailure(generatePlatFormConfigError());
        }
    }

    @Override
    public void init(int category, IPurchaseService.LoadProductsHandler loadProductsHandler) {
        if (platform.getStore().equals("GooglePlay")) {
            googlePlay.init(category, loadProductsHandler);
        } else {
            loadProductsHandler.onFailure(generatePlatFormConfigError());
        }
    }

    @Override
    public void initAll(IPurchaseService.LoadProductsHandler loadProductsHandler) {
        if (platform.getStore().equals("GooglePlay")) {
            googlePlay.initAll(loadProductsHandler);
        } else {
            loadProductsHandler.onFailure(generatePlatFormConfigError());
        }
    }

    @Override
    public void initAll(int category, IPurchaseService.LoadProductsHandler loadProductsHandler) {
        if (platform.getStore().equals("GooglePlay")) {
            googlePlay.initAll(category, loadProductsHandler);
        } else {
            loadProductsHandler.onFailure(generatePlatFormConfigError());
        }
    }


    /**
     * Other stores get null rather than an empty list, so callers must check for null.
     */
    @Override
    public ModelList<Product> getProductList() {
        if (platform.getStore().equals("GooglePlay")) {
            return googlePlay.getProductList();
        } else {
            return null;
        }
    }

    @Override
    public ModelList<Product> getAllProductList() {
        if (platform.getStore().equals("GooglePlay")) {
            return googlePlay.getAllProductList();
        } else {
            return null;
        }
    }

    @Override
    public void create(Activity activity, String productID, IPurchaseService.PurchaseCreateHandler postTransactionHandler) {
        if (platform.getStore().equals("GooglePlay")) {
            googlePlay.create(activity, productID, postTransactionHandler);
        } else {
            postTransactionHandler.onFailure(generatePlatFormConfigError());
        }

    }

    /**
     * For other stores this reports true without looking at the request code, result code or
     * intent.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (platform.getStore().equals("GooglePlay")) {
            return googlePlay.onActivityResult(requestCode, resultCode, data);
        } else {
            return true;
        }
    }

    /**
     * Only Google Play has pending purchases to resume; other stores make this a no-op.
     */
    @Override
    public void resumePendingList() {
        if (platform.getStore().equals("GooglePlay")) {
            googlePlay.resumePendingList();
        }

    }

    /**
     * Works the same for every store and reads only each product's type. Products whose type is
     * none of the three strings, or null, are dropped. Example: a consumable, b subscription, c
     * "gift" gives consumable [a], non-consumable [], subscription [b].
     */
    @Override
    public HashMap<String, ArrayList<Product>> getProductsByManagedType(HashMap<String, Product> products) {
        ArrayList<Product> consumables = new ArrayList<Product>();
        ArrayList<Product> nonConsumables = new ArrayList<Product>();
        ArrayList<Product> subscriptions = new ArrayList<Product>();
        for (Product product : products.values()) {
            if ("consumable".equals(product.type)) {
                consumables.add(product);
            } else if ("non-consumable".equals(product.type)) {
                nonConsumables.add(product);
            } else if ("subscription".equals(product.type)) {
                subscriptions.add(product);
            }
        }

        // All three keys are always present, each mapping to a possibly empty list, and the keys
        // use the same strings as the type values.
        HashMap<String, ArrayList<Product>> map = new HashMap<String, ArrayList<Product>>();
        map.put("consumable", consumables);
        map.put("non-consumable", nonConsumables);
        map.put("subscription", subscriptions);

        return map;
    }

    @Override
    public void onDestroy() {
        if (platform.getStore().equals("GooglePlay")) {
            googlePlay.onDestroy();
        }
    }

    /**
     * Increment and read are not synchronized; successive calls return 2, 3, 4 and so on.
     */
    public static int GetRequestCode() {
        requestCode++;
        return requestCode;
    }

    /**
     * Stores the transaction id under the order id in the prefName file; commit() writes it before
     * returning.
     */
    public static void saveTransaction(Context context, String prefName, String orderId, String transactionId) {
        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(orderId, transactionId);
        editor.commit();
    }

    /**
     * Returns null when no entry exists for the order id in that file.
     */
    public static String getTranscationId(Context context, String prefName, String orderId) {
        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return pref.getString(orderId, null);

    }

    /**
     * Checks only that the key exists, whatever its value type, so an order saved by
     * saveTransaction in the same file also counts as completed.
     */
    public static boolean isPurchaseCompleted(Context context, String prefName, String orderId) {
        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return pref.contains(orderId);
    }

    /**
     * Writes a boolean under the order id, replacing any string saved there by saveTransaction in
     * the same file.
     */
    public static void markPurchaseAsCompleted(Context context, String prefName, String orderId) {
        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(orderId, true);
        editor.commit();
    }

    public static void savePaymentDetail(Context context, String prefName, String key, String jsonString) {

        SharedPreferences sharedPref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, jsonString);
        editor.commit();
    }

    /**
     * Returns null both when the key is absent and when the stored text is not valid JSON, because
     * the parse error is swallowed.
     */
    public static JSONObject getPaymentDetail(Context context, String prefName, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        String jsonString = sharedPref.getString(key, null);
        JSONObject json = null;
        if (jsonString != null) {
            try {
                json = new JSONObject(jsonString);
            } catch (JSONException e) {
            }
        }
        return json;
    }

    /**
     * Removing a key that is absent leaves the file unchanged.
     */
    public static void removePaymentDetail(Context context, String prefName, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * The message is the store name joined directly to the fixed text.
     */
    private SYError generatePlatFormConfigError() {
        return ApplicationError.platformConfigError("store", platform.getStore() + "is invalid");
    }
}
