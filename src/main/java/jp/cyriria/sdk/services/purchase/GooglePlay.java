/*
 * Bridges this SDK's product catalogue and deposits to Google Play in-app billing through
 * IabHelper. Initialisation sets up the helper, fetches products from the backend, filters them by
 * purchase type, then queries the store to attach prices and drop unknown SKUs. A purchase first
 * opens a deposit on the server, uses its id as the developer payload for the Play flow, checks
 * that payload on return, reports the receipt with createDepositByReceipt and only then consumes
 * the item. Purchases still owned from earlier runs are re-reported or consumed by
 * resumePendingList. init or initAll must finish before create, Activity results must be forwarded
 * to onActivityResult, and onDestroy disposes the helper.
 */
package jp.cyriria.sdk.services.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.cyriria.sdk.billing.IabHelper;
import jp.cyriria.sdk.billing.IabResult;
import jp.cyriria.sdk.billing.Inventory;
import jp.cyriria.sdk.billing.Purchase;
import jp.cyriria.sdk.billing.SkuDetails;
import jp.cyriria.sdk.models.CurrencyInfo;
import jp.cyriria.sdk.models.Deposit;
import jp.cyriria.sdk.models.ModelList;
import jp.cyriria.sdk.models.Product;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.services.Platform;
import jp.cyriria.sdk.services.PurchaseService;
import jp.cyriria.sdk.services.interfaces.IPurchaseService;
import jp.cyriria.sdk.web.ListHttpResponseHandler;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;
import jp.cyriria.sdk.web.services.ProductService;
import jp.cyriria.sdk.web.services.TransactionService;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton scope means one instance per app, so the handlers, products and inventory below are
 * shared by every caller, and a later init replaces the earlier handler.
 */
@EBean(scope = EBean.Scope.Singleton)
public class GooglePlay implements IPurchaseService {
    @RootContext
    protected Context context;
    ///////////////////////////////////////////////////////////////////////////
    // Const
    ///////////////////////////////////////////////////////////////////////////
    private final String TAG = "GooglePlay";
    /**
     * Preference key under which purchase tokens are recorded once consumed; resumePendingList
     * checks it to avoid depositing the same purchase twice.
     */
    private static final String COMPLETED_PURCHASE_KEY = "purchase_completed";
    /**
     * Preference key for the log that links a consumable purchase token to its server deposit id,
     * written before the receipt is sent.
     */
    private static final String CONSUMABLE_DEPOSIT_LOG = "consumable_deposit_log";
    ///////////////////////////////////////////////////////////////////////////
    // Private
    ///////////////////////////////////////////////////////////////////////////
    String googleIABKey;
    @Bean(Platform.class)
    Platform platform;
    @Bean
    ProductService productService;
    @Bean
    TransactionService transactionService;
    IabHelper iabHelper;
    /**
     * Set only after the store inventory query succeeds; canRequest refuses purchases while it is
     * false.
     */
    boolean inventoryIsLoaded = false;
    int requestCode = 1;
    /**
     * Keyed by productId; filled from the backend response, then pruned to the SKUs that Google
     * Play returns details for.
     */
    HashMap<String, Product> products;
    Inventory inventory;
    private LoadProductsHandler lpHandler;
    /**
     * Replaced on every create call, so results of overlapping purchases all go to the most recent
     * handler.
     */
    private PurchaseCreateHandler pcHandler;
    private ModelList<Product> productList;
    private ModelList<Product> allProductList;


    @Override
    public void initAll(LoadProductsHandler handler) {
        // Filter 1 selects only "normal" products; the loadAll flag makes it use searchAll and
        // fill allProductList.
        initialize(true, 1, handler);
    }

    @Override
    public void initAll(int filter, LoadProductsHandler handler) {
        initialize(true, filter, handler);
    }

    @Override
    public void init(LoadProductsHandler handler) {
        // Same filter as initAll but uses search and fills productList instead.
        initialize(false, 1, handler);
    }

    @Override
    public void init(int filter, LoadProductsHandler handler) {
        initialize(false, filter, handler);
    }

    /**
     * lpHandler is stored first so both the asynchronous setup failure and a synchronous exception
     * from the helper constructor or startSetup can be reported through it.
     */
    private void initialize(final boolean loadAll, final int types, final LoadProductsHandler handler) {
        try {
            lpHandler = handler;
            iabHelper = new IabHelper(context, platform.getStoreKey());
            iabHelper.enableDebugLogging(true);

            final GooglePlay play = this;

            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (result.isFailure()) {
                        play.lpHandler.onFailure(ApplicationError.purchaseSetUpError(result.getMessage()));
                    } else {
                        play.refreshInventory(loadAll, types);
                    }
                }
            });
        } catch (Exception e) {
            lpHandler.onFailure(ApplicationError.purchaseSetUpError(e.toString()));
        }
    }

    @Override
    public ModelList<Product> getProductList() {
        return productList;
    }

    @Override
    public ModelList<Product> getAllProductList() {
        return allProductList;
    }

    /**
     * Clearing the state first makes canRequest fail while a reload is still in flight instead of
     * using stale products.
     */
    private void refreshInventory(final boolean loadAll, int types) {
        inventoryIsLoaded = false;
        products = null;
        inventory = null;

        // bit 1: normal products, bit 2: direct products
        final boolean normal = (types & 1) != 0;
        // types 3 selects both kinds; for example, a product with purchaseType "direct" is skipped
        // when types is 1 and is never queried or offered.
        final boolean direct = (types & 2) != 0;

        ListHttpResponseHandler<Product> productHandler = new ListHttpResponseHandler<Product>() {
            @Override
            public void onFailure(SYError error) {
                if (lpHandler != null) {
                    lpHandler.onFailure(error);
                }
            }

            @Override
            public void onSuccess(ModelList<Product> products) {
                ArrayList<String> skus = new ArrayList<String>();
                GooglePlay.this.products = new HashMap<String, Product>();

                for (Product product : products.getList()) {
                    if ((normal && "normal".equals(product.purchaseType))
                            || (direct && "direct".equals(product.purchaseType))) {
                        skus.add(product.productId);
                        GooglePlay.this.products.put(product.productId, product);
                    }
                }

                // These lists are copies taken before loadSKProducts removes SKUs without store
                // details, so they can still contain products that the products map later drops.
                if (loadAll) {
                    allProductList = new ModelList<Product>(new ArrayList<Product>(GooglePlay.this.products.values()));
                } else {
                    productList = new ModelList<Product>(new ArrayList<Product>(GooglePlay.this.products.values()));
                }

                loadSKProducts(skus);
            }
        };

        if (loadAll) {
            productService.searchAll(productHandler);
        } else {
            productService.search(productHandler);
        }
    }

    /**
     * If the helper was disposed while the backend request was running, nothing is reported to
     * lpHandler.
     */
    private void loadSKProducts(ArrayList<String> productIds) {
        if (iabHelper == null) {
            Log.w(TAG, "IAB Helper has been disposed");
            return;
        }

        final GooglePlay play = this;

        iabHelper.queryInventoryAsync(true, productIds, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                if (result.isFailure()) {
                    if (lpHandler != null)
                        lpHandler.onFailure(ApplicationError.queryInventoryError(result.getMessage()));
                } else {
                    inventory = inv;
                    // The keys are copied because the loop removes entries from products, and
                    // removing while iterating the live key set would throw
                    // ConcurrentModificationException.
                    Set<String> skus = new HashSet<String>(products.keySet());
                    for (String sku : skus) {
                        Product product = products.get(sku);

                        if (inventory.hasDetails(sku)) {
                            SkuDetails skuDetails = inventory.getSkuDetails(sku);
                            product.skuDetails = skuDetails;

                            try {
                                product.priceMicro = skuDetails.getPriceMicro();
                                product.priceLocale = skuDetails.getPriceCurrencyCode();

                                // The price is also written into the product's data map so it
                                // travels with the raw product fields.
                                product.getData().put("price_micro", product.priceMicro);
                                product.getData().put("price_locale", skuDetails.getPriceCurrencyCode());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            products.remove(sku);
                            Log.w(TAG, "Sku details not found for " + sku);
                        }
                    }

                    // The flag and inventory must be set before resumePendingList, which reads
                    // inventory and products to recover owned purchases.
                    inventoryIsLoaded = true;
                    play.resumePendingList();

                    // The handler receives the pruned map, holding only products that Google Play
                    // knows.
                    if (lpHandler != null)
                        lpHandler.onSuccess(products);
                }
            }
        });
    }

    /**
     * The Play flow result arrives through onActivityResult, so the calling Activity must forward
     * its results or OnIabPurchaseResponse is never called.
     */
    @Override
    public void create(final Activity activity, final String productId, final PurchaseCreateHandler handler) {
        pcHandler = handler;

        if (!canRequest(productId, true))
            return;

        // The request code comes from PurchaseService, not the requestCode field.
        final int requestCode = PurchaseService.GetRequestCode();
        final GooglePlay play = this;

        transactionService.startDeposit(platform.getGuid(), productId, new ModelHttpResponseHandler<Deposit>() {
            @Override
            public void onSuccess(final Deposit model) {
                // The server deposit id becomes the developer payload, which OnIabPurchaseResponse
                // compares on return and resumePendingList later reuses as the deposit id.
                final String payload = model.deposit_id;
                iabHelper.launchPurchaseFlow(activity, productId, requestCode,
                        new IabHelper.OnIabPurchaseFinishedListener() {
                            @Override
                            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                                play.OnIabPurchaseResponse(model, result, info, payload);
                            }
                        }, payload);
            }

            @Override
            public void onFailure(SYError error) {
                Log.d(TAG, "Purchase in error: " + error.getMessage());
                play.pcHandler.onFailure(error);
            }
        });
    }

    /**
     * A failed flow or a payload mismatch goes to the purchase handler as an error; a matching
     * payload records the purchase and continues with the deposit.
     */
    private void OnIabPurchaseResponse(Deposit model, IabResult result, Purchase info, String expectedDeveloperPayload) {
        Log.d(TAG, "Purchase finished: " + result + ", purchase: " + info);
        if (result.isFailure()) {
            pcHandler.onFailure(ApplicationError.purchaseFlowError(result.getMessage()));
        } else if (!expectedDeveloperPayload.equals(info.getDeveloperPayload())) {
            pcHandler.onFailure(ApplicationError.purchaseFlowError("Authenticity verification failed, the payload you set ("
                    + expectedDeveloperPayload + ") is different with the value fetched by Purchase#getDeveloperPayload("
                    + info.getDeveloperPayload() + ")"));
        } else {
            // Adding the purchase keeps the local inventory in step so onConsumeFinished can later
            // erase it by SKU.
            inventory.addPurchase(info);
            String productId = info.getSku();

            if (products.containsKey(productId)) {
                Product product = products.get(productId);
                // Only consumable products are deposited here; for any other type the purchase
                // handler receives no callback from this method.
                if (product.type.equals("consumable")) {
                    // The order id is used as the token, falling back to the purchase token when
                    // it is empty; the same rule in resumePendingList and onConsumeFinished keeps
                    // the stored keys consistent.
                    String token = info.getOrderId();
                    if (token == null || token.length() == 0) {
                        token = info.getToken();
                    }
                    PurchaseService.saveTransaction(context, CONSUMABLE_DEPOSIT_LOG, token, model.deposit_id);
                    // fire is true so the purchase handler is told the deposit result.
                    deposit(info, model.deposit_id, true);
                }
            }
        }
    }

    /**
     * Checks run in order: inventory loaded, product known, product not non-consumable, helper not
     * disposed; with notify false the first three fail silently, and a disposed helper never
     * notifies.
     */
    private boolean canRequest(String productId, boolean notify) {
        if (!inventoryIsLoaded) {
            if (notify && pcHandler != null) {
                pcHandler.onFailure(ApplicationError.notLoadedYetError());
            }
            return false;
        }

        if (!products.containsKey(productId)) {
            if (notify && pcHandler != null) {
                pcHandler.onFailure(ApplicationError.invaildProductError("Product: " + productId + " is not in product list."));
            }
            return false;
        }

        Product product = products.get(productId);
        JSONObject message;
        if ("non-consumable".equals(product.type)) {
            if (notify && pcHandler != null) {
                message = new JSONObject();
                try {
                    message.put("productId", "Product: " + productId + " is" +
                            "non-consumable");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                pcHandler.onFailure(ApplicationError.invaildProductError("Product: " + productId + " is" +
                        "non-consumable"));
            }
            return false;
        }

        if (iabHelper == null) {
            return false;
        }
        return true;
    }

    /**
     * After disposal, loadSKProducts, consume and onActivityResult only log a warning, and
     * canRequest returns false.
     */
    @Override
    public void onDestroy() {
        if (iabHelper != null) {
            iabHelper.dispose();
        }
        iabHelper = null;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");
        if (iabHelper == null) {
            Log.w(TAG, "onActivityResult : IAB Helper has been disposed");
            return false;
        }
        return iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void resumePendingList() {
        if (inventory == null) {
            if (lpHandler != null) {
                lpHandler.onFailure(ApplicationError.notLoadedYetError());
            }
        } else {
            List<Purchase> purchases = inventory.getAllPurchases();
            List<Purchase> completed = new ArrayList<Purchase>();
            Log.d(TAG, "Resume " + purchases.size() + " pending purchases");
            for (Purchase purchase : purchases) {
                if (canResume(purchase)) {
                    String token = purchase.getOrderId();
                    if (token == null || token.length() == 0) {
                        token = purchase.getToken();
                    }

                    if (PurchaseService.isPurchaseCompleted(context, COMPLETED_PURCHASE_KEY, token)) {
                        completed.add(purchase);
                    } else {
                        // The developer payload here is the deposit id that create passed to the
                        // Play flow.
                        deposit(purchase, purchase.getDeveloperPayload(), false);
                    }
                }
            }
            // Already completed purchases are consumed in one batch call.
            if (completed.size() > 0) {
                Log.d(TAG, "Consume " + completed.size() + " already completed purchases");
                consume(completed);
            }
        }
    }

    /**
     * Unknown SKUs and non-consumable products are skipped; every other type is resumed.
     */
    private boolean canResume(Purchase purchase) {
        String productId = purchase.getSku();
        if (products.containsKey(productId)) {
            Product product = products.get(productId);
            if (!"non-consumable".equals(product.type)) {

                return true;
            }
        }
        return false;
    }

    /**
     * fire decides whether pcHandler hears the outcome; resumed purchases pass false.
     */
    private void deposit(final Purchase purchase, String payload, final boolean fire) {

        String priceLocale = null;
        String priceMicro = null;

        Product product = products.get(purchase.getSku());
        if (product != null) {
            // Prices are read back from the SkuDetails text after stripping its "SkuDetails:"
            // prefix; for example price_amount_micros "1200000000" becomes 1200000000 / 1000000 =
            // "1200.0". If the product is unknown or parsing fails, null prices are sent.
            String skuInfo = product.skuDetails.toString();
            try {
                JSONObject orderJson = new JSONObject(skuInfo.replace("SkuDetails:", ""));
                priceLocale = orderJson.getString("price_currency_code");
                priceMicro = String.valueOf(Double.valueOf(orderJson.getString("price_amount_micros")) / 1000000);
                priceMicro.substring(1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        transactionService.createDepositByReceipt(platform.getGuid(), purchase.getOrderId(),
                purchase.getSku(),
                payload, purchase.getOriginalJson(), purchase.getSignature(), purchase.getDeveloperPayload(),
                "GooglePlay", priceLocale, priceMicro, new ModelHttpResponseHandler<CurrencyInfo>() {
            @Override
            public void onSuccess(CurrencyInfo model) {
                // Consuming only after the server accepts the receipt means a failed report leaves
                // the purchase owned, so the next resumePendingList sends it again.
                consume(purchase);
                if (pcHandler != null && fire) {
                    pcHandler.onSuccess(model);
                }
            }

            @Override
            public void onFailure(SYError error) {
                // Any other error code leaves the purchase unconsumed for a later retry.
                if (error.getCode() == 10405) {
                    // error 10405: the item is consumed anyway
                    consume(purchase);
                }

                if (pcHandler != null && fire) {
                    pcHandler.onFailure(error);
                }
            }
        });
    }

    private void consume(Purchase purchase) {
        if (iabHelper == null) {
            Log.w(TAG, "IAB Helper has been disposed");
            return;
        }
        final GooglePlay play = this;

        iabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                play.onConsumeFinished(purchase, result);
            }
        });
    }

    /**
     * Consumes several purchases in one helper call; the callback pairs each purchase with its
     * result by index.
     */
    private void consume(List<Purchase> purchases) {
        if (iabHelper == null) {
            Log.w(TAG, "IAB Helper has been disposed");
            return;
        }
        final GooglePlay play = this;
        iabHelper.consumeAsync(purchases, new IabHelper.OnConsumeMultiFinishedListener() {

            @Override
            public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                int count = purchases.size();
                for (int i = 0; i < count; ++i) {
                    Purchase purchase = purchases.get(i);
                    IabResult result = results.get(i);
                    play.onConsumeFinished(purchase, result);
                }
            }
        });
    }

    /**
     * On success the purchase is erased from the inventory and its token marked completed, so a
     * later resume skips it; on failure nothing is recorded, and the next resumePendingList finds
     * it again.
     */
    private void onConsumeFinished(Purchase purchase, IabResult result) {
        Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
        if (result.isSuccess()) {
            String token = purchase.getOrderId();
            if (token == null || token.length() == 0) {
                token = purchase.getToken();
            }
            inventory.erasePurchase(purchase.getSku());
            PurchaseService.markPurchaseAsCompleted(context, COMPLETED_PURCHASE_KEY, token);
            Log.d(TAG, "Consume succeed! " + result);
        } else {
            Log.e(TAG, "Error while consuming: " + result);
        }
    }

    @Override
    public HashMap<String, ArrayList<Product>> getProductsByManagedType(HashMap<String, Product> products) {
        return null;
    }
}
