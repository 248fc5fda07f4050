// Stand-in for the Play in-app billing helper that GooglePlay drives. It talks to BillingService,
// the stand-in for Play's billing service, instead of binding to Play. A purchase goes as with
// Play: launchPurchaseFlow starts the purchase screen (an Intent with action
// jp.cyriria.sdk.billing.PURCHASE and no component, carrying the screen's answer as extras) for a
// result; the activity's onActivityResult hands that result to handleActivityResult, which tells
// the purchase listener. Other answers come on the calling thread's Looper when it has one, else
// at once.
package jp.cyriria.sdk.billing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

/**
 * Answers billing calls from BillingService in process instead of Play: setup always succeeds, and
 * inventory, purchase checks and consumes run at once on the calling thread. Their listeners are
 * called through deliver, which posts to the caller's Looper or runs inline, and drops any answer
 * once dispose has run. launchPurchaseFlow stores the request code and listener that
 * handleActivityResult later matches and clears.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final int IABHELPER_UNKNOWN_ERROR = -1008;

    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String ACTION_PURCHASE = "jp.cyriria.sdk.billing.PURCHASE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    private final Context context;
    private final String signatureBase64;
    private boolean debugLog = false;
    private boolean disposed = false;
    private int requestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.signatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup for " + context.getPackageName());
        deliver(new Runnable() {
            @Override
            public void run() {
                // Play's helper binds to the billing service and can report billing unavailable;
                // this stub reports success without connecting to anything.
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /**
     * Answers the purchases the account owns and, when querySkuDetails, the store's in-app listings
     * of moreSkus and of the owned skus (skus the store doesn't sell in-app get none).
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // Play's helper queries on a background thread; this stub builds the inventory
        // synchronously, and never asks for subscriptions.
        final Inventory inventory = new Inventory();
        Set<String> skus = new LinkedHashSet<String>();
        for (Purchase purchase : BillingService.getOwned()) {
            inventory.addPurchase(purchase);
            skus.add(purchase.getSku());
        }
        if (querySkuDetails) {
            if (moreSkus != null) {
                skus.addAll(moreSkus);
            }
            for (String sku : skus) {
                SkuDetails details = BillingService.getSkuDetails(sku);
                // Only in-app listings: subscriptions are a separate query.
                if (details != null && ITEM_TYPE_INAPP.equals(details.getType())) {
                    inventory.addSkuDetails(details);
                }
            }
        }
        logDebug("Inventory: " + inventory.getAllPurchases().size() + " owned purchases");
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(
                        new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        this.requestCode = requestCode;
        this.purchaseListener = listener;
        logDebug("Constructing buy intent for " + sku + ", item type: " + ITEM_TYPE_INAPP);

        Intent answer = BillingService.buy(act.getPackageName(), sku, extraData, signatureBase64);
        int response = answer.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        // Play's helper reports every non-OK buy-intent response to the listener at once; here a
        // declined payment still opens the screen, so its answer comes back through
        // handleActivityResult.
        if (response != BILLING_RESPONSE_RESULT_OK && response != BILLING_RESPONSE_RESULT_USER_CANCELED) {
            final IabResult result = new IabResult(response, "Unable to buy item");
            Log.e(TAG, "Unable to buy item, Error response: " + describe(response));
            deliver(new Runnable() {
                @Override
                public void run() {
                    listener.onIabPurchaseFinished(result, null);
                }
            });
            return;
        }

        answer.setAction(ACTION_PURCHASE);
        logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
        try {
            // Play's helper launches a PendingIntent from the billing service with
            // startIntentSenderForResult; this stub starts an implicit Intent, so a missing
            // purchase activity shows up as ActivityNotFoundException.
            act.startActivityForResult(answer, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Failed to send intent: " + e);
            final IabResult result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
            deliver(new Runnable() {
                @Override
                public void run() {
                    listener.onIabPurchaseFinished(result, null);
                }
            });
        }
    }

    /**
     * Takes the purchase screen's result: false when it answers no flow in progress (another
     * request code, or none launched). The purchase listener hears of it before this returns.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener listener = purchaseListener;
        if (requestCode != this.requestCode || listener == null) {
            return false;
        }
        // Each flow's result is taken once.
        purchaseListener = null;

        IabResult result;
        Purchase purchase = null;
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else {
            int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            logDebug("Purchase result: resultCode " + resultCode + ", response " + describe(response));
            if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
                if (purchaseData == null || signature == null) {
                    result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
                } else if (!BillingService.sign(signatureBase64, purchaseData).equals(signature)) {
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
                } else {
                    try {
                        purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                    } catch (JSONException e) {
                        result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                    }
                }
            } else if (resultCode == Activity.RESULT_OK) {
                result = new IabResult(response, "Problem purchasing item.");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
            } else {
                result = new IabResult(IABHELPER_UNKNOWN_ERROR, "Unknown purchase response.");
            }
        }
        logDebug("Purchase finished: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final IabResult result = consume(purchase);
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        final List<IabResult> results = new ArrayList<IabResult>();
        for (Purchase purchase : purchases) {
            results.add(consume(purchase));
        }
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeMultiFinished(purchases, results);
            }
        });
    }

    /** Drops the listeners: answers not yet delivered are not delivered. */
    public void dispose() {
        logDebug("Disposing.");
        disposed = true;
        purchaseListener = null;
    }

    private IabResult consume(Purchase purchase) {
        int response = BillingService.consume(purchase);
        logDebug("Consuming sku " + purchase.getSku() + ": " + describe(response));
        if (response == BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Successful consume of sku " + purchase.getSku());
        }
        return new IabResult(response, "Error consuming sku " + purchase.getSku());
    }

    private void deliver(final Runnable answer) {
        Runnable unlessDisposed = new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    answer.run();
                }
            }
        };
        Looper looper = Looper.myLooper();
        if (looper != null) {
            new Handler(looper).post(unlessDisposed);
        } else {
            unlessDisposed.run();
        }
    }

    private void logDebug(String message) {
        if (debugLog) {
            Log.d(TAG, message);
        }
    }

    static String describe(int response) {
        switch (response) {
            case BILLING_RESPONSE_RESULT_OK: return "0:OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED: return "1:User Canceled";
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "4:Item unavailable";
            case BILLING_RESPONSE_RESULT_ERROR: return "6:Error";
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "7:Item Already Owned";
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "8:Item not owned";
            case IABHELPER_BAD_RESPONSE: return "-1002:Bad response received";
            case IABHELPER_VERIFICATION_FAILED: return "-1003:Purchase signature verification failed";
            case IABHELPER_SEND_INTENT_FAILED: return "-1004:Send intent failed";
            case IABHELPER_USER_CANCELLED: return "-1005:User cancelled";
            case IABHELPER_UNKNOWN_ERROR: return "-1008:Unknown error";
            default: return response + ":Unknown";
        }
    }
}
