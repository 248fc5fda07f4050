/*
 * Declares product loading and purchase flow. init and initAll load products, optionally filtered
 * by a purchase type, and report to a LoadProductsHandler. create starts a purchase for a product
 * code and reports success with currency info, failure or cancel; the activity's onActivityResult
 * and onDestroy calls are forwarded here. resumePendingList resumes pending purchases, and
 * getProductsByManagedType groups products by a string key.
 */
package jp.cyriria.sdk.services.interfaces;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;

import jp.cyriria.sdk.models.CurrencyInfo;
import jp.cyriria.sdk.models.ModelList;
import jp.cyriria.sdk.models.Product;
import jp.cyriria.sdk.models.SYError;

public interface IPurchaseService {

    /**
     * The IntDef lets Android lint check that only the three constants below are passed as
     * purchase types; with source retention the annotation is not kept in compiled code.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({PURCHASE_TYPE_ALL, PURCHASE_TYPE_NORMAL, PURCHASE_TYPE_DIRECT})
    @interface PurchaseTypes{};

    /**
     * ALL is -1 so that it cannot clash with the concrete type values 1 and 2.
     */
    public final static int PURCHASE_TYPE_ALL = -1;
    public final static int PURCHASE_TYPE_NORMAL = 1;
    public final static int PURCHASE_TYPE_DIRECT = 2;

    void init(LoadProductsHandler purchaseInitHandler);

    void init(@PurchaseTypes int purchaseTypes, LoadProductsHandler purchaseInitHandler);

    void initAll(LoadProductsHandler purchaseInitHandler);

    void initAll(@PurchaseTypes int purchaseTypes, LoadProductsHandler purchaseInitHandler);

    void create(Activity activity, String productCode, PurchaseCreateHandler callHandler);

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void resumePendingList();

    /**
     * Called when Android activity's onDestroy() is called.
     */
    void onDestroy();

    @Deprecated
    ModelList<Product> getProductList();
    @Deprecated
    ModelList<Product> getAllProductList();
    HashMap<String, ArrayList<Product>> getProductsByManagedType(HashMap<String, Product> productHashMap);

    interface PurchaseCreateHandler {
        void onSuccess(CurrencyInfo getSuccessCurrencyInfo);

        void onFailure(SYError error);

        void onCancel();

    }

    interface LoadProductsHandler {
        void onSuccess(HashMap<String, Product> productsForSaleHashMap);

        void onFailure(SYError error);
    }
}
