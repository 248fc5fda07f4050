package jp.cyriria.sdk.unity.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import jp.cyriria.sdk.activities.AbstractActivity;
import jp.cyriria.sdk.models.CurrencyInfo;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.services.PurchaseService_;
import jp.cyriria.sdk.services.interfaces.IPurchaseService;
import jp.cyriria.sdk.unity.services.PurchaseService;
import jp.cyriria.sdk.unity.services.Service;

/**
 * Carries out one purchase for Unity. The unity PurchaseService.create starts it with the extra
 * "productId" once the products are loaded. The purchase flow reports back through
 * onActivityResult; the outcome goes to Unity's PurchaseHandler as DidPurchase, DidFail or
 * DidCancel, and then the activity finishes.
 */
public class PurchaseActivity extends AbstractActivity {

    private static final String TAG = "PurchaseActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String productId = getIntent().getStringExtra("productId");
        Log.d(TAG, "Purchase " + productId);

        PurchaseService_.getInstance_(this).create(this, productId, new IPurchaseService.PurchaseCreateHandler() {
            @Override
            public void onSuccess(CurrencyInfo currencyInfo) {
                PurchaseService.didSuccess(PurchaseService.HANDLER, "DidPurchase", currencyInfo);
                finish();
            }

            @Override
            public void onFailure(SYError error) {
                UnityReport.fail(PurchaseService.HANDLER, error);
                finish();
            }

            @Override
            public void onCancel() {
                UnityReport.cancel(PurchaseService.HANDLER);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PurchaseService_.getInstance_(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reaches the protected static senders of the unity Service, which this package can only use
     * from a subclass.
     */
    private static final class UnityReport extends Service {

        private UnityReport() {}

        static void fail(String handler, SYError error) {
            didFail(handler, error);
        }

        static void cancel(String handler) {
            didCancel(handler);
        }
    }
}
