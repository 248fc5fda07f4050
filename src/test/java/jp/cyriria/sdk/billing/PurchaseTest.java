/*
 * Runs the purchase flow end to end against the test server and this package's BillingService. The
 * Unity-side PurchaseService starts a PurchaseActivity, the test answers the store screen that
 * activity opens, and each outcome arrives as a PurchaseHandler message. BillingService.wallet
 * decides whether a purchase is paid, and BillingService.owned holds what was bought but not yet
 * consumed. Both are static, so resetBilling runs before and after each test, and owned is read
 * and cleared only under its own lock. Each test starts signed in, keeping the guid for balance
 * checks on the server.
 */
package jp.cyriria.sdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import jp.cyriria.sdk.SdkTestBase;
import jp.cyriria.sdk.models.CurrencyInfo;
import jp.cyriria.sdk.models.Product;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.Session;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.services.Platform_;
import jp.cyriria.sdk.services.PurchaseService_;
import jp.cyriria.sdk.services.interfaces.IPurchaseService;
import jp.cyriria.sdk.unity.activities.PurchaseActivity;
import jp.cyriria.sdk.unity.services.AuthorizationService;
import jp.cyriria.sdk.unity.services.PurchaseService;
import jp.cyriria.sdk.web.HttpClient_;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;
import jp.cyriria.sdk.web.services.TransactionService_;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class PurchaseTest extends SdkTestBase {
    /** Nothing listens there: pointed at it, the SDK finds the network down. */
    private static final String OFFLINE = "http://127.0.0.1:1";

    /**
     * The account id from sign-in; server.getBalance reads the currency balance of this account.
     */
    private String guid;

    @Before
    public void signIn() throws Exception {
        // Resets billing before signing in as well, so a test doesn't rely on the previous test's
        // @After having run.
        resetBilling();
        AuthorizationService.authorizeWithDevice("ja");
        guid = new JSONObject(awaitMessage("AuthorizationHandler", "DidAuthorize")).getString("guid");
    }

    @After
    public void resetBilling() {
        BillingService.wallet = BillingService.DECLINE;
        synchronized (BillingService.owned) {
            BillingService.owned.clear();
        }
    }

    @Test
    public void productListHoldsTheTypesAskedForWithTheStorePrice() throws Exception {
        PurchaseService.getProductList(IPurchaseService.PURCHASE_TYPE_NORMAL);
        HashMap<String, JSONObject> normal = productList();
        assertEquals(Set.of("gem_100", "gem_550", "gem_1200_campaign"), normal.keySet());
        // Prices are in micro units, millionths of the currency: 120000000 is 120, reported with
        // JPY as price_locale.
        assertEquals("120000000", normal.get("gem_100").getString("price_micro"));
        assertEquals("JPY", normal.get("gem_100").getString("price_locale"));

        PurchaseService.getProductList(IPurchaseService.PURCHASE_TYPE_DIRECT);
        assertEquals(Set.of("starter_pack", "premium_pass"), productList().keySet());
    }

    @Test
    public void productListLeavesOutEndedProductsAndTheFullListKeepsThem() throws Exception {
        PurchaseService.getProductList(IPurchaseService.PURCHASE_TYPE_ALL);
        Set<String> onSale = Set.of("gem_100", "gem_550", "gem_1200_campaign", "starter_pack", "premium_pass");
        assertEquals(onSale, productList().keySet());

        // getProductList leaves out gem_newyear_2015 and getAllProductList keeps it, so the two
        // expected sets differ by that one id.
        PurchaseService.getAllProductList(IPurchaseService.PURCHASE_TYPE_ALL);
        Set<String> all = new HashSet<>(onSale);
        all.add("gem_newyear_2015");
        assertEquals(all, productList().keySet());
    }

    @Test
    public void paidPurchaseIsDepositedConsumedAndReported() throws Exception {
        BillingService.wallet = (sku, payload) -> true;
        PurchaseActivity purchase = startPurchase("gem_100");
        IntentForResult screen = awaitScreen(purchase);
        // Answers the store screen with RESULT_OK, passing its own request intent back as the
        // result data.
        shadowOf(purchase).receiveResult(screen.intent, Activity.RESULT_OK, screen.intent);

        JSONObject result = new JSONObject(awaitMessage("PurchaseHandler", "DidPurchase"));
        assertEquals("deposit", result.getString("operation"));
        // gem_100 deposits 100 currency, so from an empty account the balance in the message and
        // on the server are both 100.
        assertEquals(100, result.getJSONObject("currency").getInt("amount"));
        assertEquals("JPY", result.getJSONObject("payment").getString("price_locale"));
        assertEquals(100, result.getJSONObject("balance").getInt("amount"));
        assertEquals(100, server.getBalance(guid));
        // Nothing remains owned, meaning the purchase was consumed after its deposit.
        assertTrue(noneOwned());
        assertTrue(purchase.isFinishing());
    }

    @Test
    public void unpaidPurchaseFailsInThePurchaseFlow() throws Exception {
        // wallet is still DECLINE from resetBilling, so although the screen returns RESULT_OK the
        // purchase isn't paid; the flow fails with PURCHASE_FLOW and deposits nothing.
        PurchaseActivity purchase = startPurchase("gem_100");
        IntentForResult screen = awaitScreen(purchase);
        shadowOf(purchase).receiveResult(screen.intent, Activity.RESULT_OK, screen.intent);

        assertEquals(ApplicationError.PURCHASE_FLOW, failure().getInt("code"));
        assertTrue(purchase.isFinishing());
        assertEquals(0, server.getBalance(guid));
    }

    @Test
    public void unknownOrNonConsumableProductIsInvalid() throws Exception {
        // gem_9999 is no product and premium_pass is non-consumable (see
        // productsAreGroupedByManagedType); both fail before any store screen starts, so none is
        // recorded.
        for (String sku : new String[] {"gem_9999", "premium_pass"}) {
            PurchaseActivity purchase = startPurchase(sku);
            assertEquals(ApplicationError.INVALID_PRODUCT, failure().getInt("code"));
            assertTrue(purchase.isFinishing());
            assertNull(shadowOf(purchase).getNextStartedActivityForResult());
        }
    }

    @Test
    public void resumeDepositsPendingPurchasesOnceAndConsumesThem() throws Exception {
        pendingPurchase("gem_100");
        PurchaseService.resumePendingList();
        await(PurchaseTest::noneOwned);
        assertEquals(100, server.getBalance(guid));

        Purchase completed = pendingPurchase("gem_550");
        // Marks gem_550's order as completed; the resume below must consume it without a deposit,
        // so the balance stays at 100.
        jp.cyriria.sdk.services.PurchaseService.markPurchaseAsCompleted(
                activity.getApplicationContext(), "purchase_completed", completed.getOrderId());
        PurchaseService.resumePendingList();
        await(PurchaseTest::noneOwned);
        assertEquals(100, server.getBalance(guid));

        Purchase deposited = pendingPurchase("gem_1200_campaign");
        AtomicReference<CurrencyInfo> receipt = new AtomicReference<>();
        // Deposits gem_1200_campaign's receipt directly, so the server already holds it; the
        // resume must consume it without depositing again, giving 100 + 1200 = 1300 rather than
        // 2500.
        TransactionService_.getInstance_(activity).createDepositByReceipt(guid, deposited.getOrderId(),
                deposited.getSku(), deposited.getDeveloperPayload(), deposited.getOriginalJson(),
                deposited.getSignature(), deposited.getDeveloperPayload(), "GooglePlay", "JPY", "1000.0",
                new ModelHttpResponseHandler<CurrencyInfo>() {
                    @Override
                    public void onSuccess(CurrencyInfo model) {
                        receipt.set(model);
                    }

                    @Override
                    public void onFailure(SYError error) {
                        fail(error.toString());
                    }
                });
        // Waits for the deposit's reply so that the resume below starts only after the server has
        // the receipt.
        await(() -> receipt.get() != null);
        PurchaseService.resumePendingList();
        await(PurchaseTest::noneOwned);
        assertEquals(1300, server.getBalance(guid));
    }

    @Test
    public void resumeBeforeTheListHasLoadedReportsNotLoadedYet() throws Exception {
        // With the client aimed at the closed port, loading the product list fails (that DidFail
        // is taken here), so resume has no list and reports NOT_LOADED_YET.
        HttpClient_.getInstance_(activity).setDefaultBaseUrl(OFFLINE);
        PurchaseService.getProductList(IPurchaseService.PURCHASE_TYPE_ALL);
        failure();

        PurchaseService.resumePendingList();
        assertEquals(ApplicationError.NOT_LOADED_YET, failure().getInt("code"));
    }

    @Test
    public void anotherStoreGetsPlatformConfigError() throws Exception {
        PurchaseService.create("gem_100");
        // Takes the PurchaseActivity intent while the session is still the real one, so the
        // activity built from it below runs under the swapped session.
        Intent intent = await(() -> shadowOf(activity).getNextStartedActivity());
        // A session whose store is AppStore makes both the product list and the purchase screen
        // fail with PLATFORM_CONFIG.
        Platform_.getInstance_(activity).setSession(new Session(
                new JSONObject().put("session_id", "s").put("guid", guid).put("store", "AppStore")));

        PurchaseService.getProductList(IPurchaseService.PURCHASE_TYPE_ALL);
        assertEquals(ApplicationError.PLATFORM_CONFIG, failure().getInt("code"));
        Robolectric.buildActivity(PurchaseActivity.class, intent).setup();
        assertEquals(ApplicationError.PLATFORM_CONFIG, failure().getInt("code"));
    }

    @Test
    public void productsAreGroupedByManagedType() throws Exception {
        jp.cyriria.sdk.services.PurchaseService service = PurchaseService_.getInstance_(activity);
        AtomicReference<HashMap<String, Product>> loaded = new AtomicReference<>();
        service.init(IPurchaseService.PURCHASE_TYPE_ALL, new IPurchaseService.LoadProductsHandler() {
            @Override
            public void onSuccess(HashMap<String, Product> products) {
                loaded.set(products);
            }

            @Override
            public void onFailure(SYError error) {
                fail(error.toString());
            }
        });
        HashMap<String, ArrayList<Product>> groups = service.getProductsByManagedType(await(loaded::get));

        assertEquals(Set.of("gem_100", "gem_550", "gem_1200_campaign", "starter_pack"), ids(groups.get("consumable")));
        assertEquals(Set.of("premium_pass"), ids(groups.get("non-consumable")));
        // The subscription key is present with an empty list; a missing key would make isEmpty
        // throw NullPointerException.
        assertTrue(groups.get("subscription").isEmpty());
    }

    /** A paid purchase whose deposit couldn't reach the server: still owned, in the loaded inventory. */
    private Purchase pendingPurchase(String sku) throws Exception {
        BillingService.wallet = (s, payload) -> true;
        PurchaseActivity purchase = startPurchase(sku);
        IntentForResult screen = awaitScreen(purchase);
        // Goes offline only once the store screen is up, so the purchase itself succeeds and only
        // its deposit fails, leaving it owned.
        HttpClient_.getInstance_(activity).setDefaultBaseUrl(OFFLINE);
        shadowOf(purchase).receiveResult(screen.intent, Activity.RESULT_OK, screen.intent);
        failure();
        // Restores the server so later calls in the test reach it again.
        HttpClient_.getInstance_(activity).setDefaultBaseUrl(server.getBaseUrl());
        synchronized (BillingService.owned) {
            // The still-owned purchase supplies the order id, sku, payload, JSON and signature
            // used by later calls.
            return BillingService.owned.get(sku);
        }
    }

    private PurchaseActivity startPurchase(String sku) throws Exception {
        // Robolectric keeps every start in two lists, which earlier purchases fill: start from empty ones.
        shadowOf(activity).clearNextStartedActivities();
        PurchaseService.create(sku);
        Intent intent = await(() -> shadowOf(activity).getNextStartedActivity());
        // Clears again because getNextStartedActivity took this start from only one of the two
        // lists.
        shadowOf(activity).clearNextStartedActivities();
        // setup() runs the activity through create, start and resume with the captured intent.
        return Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
    }

    private static IntentForResult awaitScreen(PurchaseActivity purchase) throws Exception {
        return await(() -> shadowOf(purchase).getNextStartedActivityForResult());
    }

    private static JSONObject failure() throws Exception {
        return new JSONObject(awaitMessage("PurchaseHandler", "DidFail"));
    }

    private static HashMap<String, JSONObject> productList() throws Exception {
        JSONArray list = new JSONObject(awaitMessage("PurchaseHandler", "DidGetProductList")).getJSONArray("list");
        HashMap<String, JSONObject> products = new HashMap<>();
        for (int i = 0; i < list.length(); i++) {
            // Keyed by product_id, so a repeated id keeps only its last entry and the key-set
            // asserts can't see duplicates.
            products.put(list.getJSONObject(i).getString("product_id"), list.getJSONObject(i));
        }
        return products;
    }

    private static boolean noneOwned() {
        synchronized (BillingService.owned) {
            return BillingService.owned.isEmpty();
        }
    }

    private static Set<String> ids(List<Product> products) {
        Set<String> ids = new HashSet<>();
        products.forEach(product -> ids.add(product.productId));
        return ids;
    }

    /** Runs the main thread until the probe gives a value other than null or false (ten seconds at most). */
    private static <T> T await(Supplier<T> probe) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            T value = probe.get();
            // Boolean.FALSE counts as not ready, so boolean probes such as noneOwned work; any
            // other non-null value, even 0 or an empty string, ends the wait.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            // Pauses 10 ms between polls, so the loop checks at most about a thousand times in its
            // ten seconds.
            Thread.sleep(10);
        }
        fail("timed out");
        // fail always throws, so this is never reached; Java needs a return after the loop.
        return null;
    }
}
