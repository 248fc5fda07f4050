/*
 * Bridges Unity purchase requests to the SDK's PurchaseService_. Product lists load on the shared
 * background thread and come back as one JSON ModelList on DidGetProductList. A purchase first
 * loads products on the UI thread and then starts PurchaseActivity to carry it out. Failures go to
 * DidFail on the Unity object named by HANDLER. An extra didSuccess overload serialises
 * CurrencyInfo results field by field.
 */
package jp.cyriria.sdk.unity.services;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;

import jp.cyriria.sdk.models.CurrencyInfo;
import jp.cyriria.sdk.models.ModelList;
import jp.cyriria.sdk.models.Product;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.services.PurchaseService_;
import jp.cyriria.sdk.services.interfaces.IPurchaseService;
import jp.cyriria.sdk.unity.activities.PurchaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin from Unity to Android SDK.
 * PurchaseService
 */
public class PurchaseService extends Service  {

    public static final String HANDLER = "PurchaseHandler";
    public static final String TAG = "PurchaseService";

    /**
     * Loads products through init with the given types value and sends the whole map to Unity as
     * one list message.
     */
    public static void getProductList(final int types) {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                PurchaseService_ service = PurchaseService_.getInstance_(activity);
                service.init(types, new IPurchaseService.LoadProductsHandler() {
                    @Override
                    public void onSuccess(HashMap<String, Product> products) {
                        didSuccess(HANDLER, "DidGetProductList", hashMapToModelList(products));
                    }

                    @Override
                    public void onFailure(SYError error) {
                        didFail(HANDLER, error);
                    }
                });
            }
        });
    }

    /**
     * Same as getProductList but loads through initAll; both report on DidGetProductList, so Unity
     * cannot tell from the message which request answered.
     */
    public static void getAllProductList(final int types) {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                PurchaseService_ service = PurchaseService_.getInstance_(activity);
                service.initAll(types, new IPurchaseService.LoadProductsHandler() {
                    @Override
                    public void onSuccess(HashMap<String, Product> products) {
                        didSuccess(HANDLER, "DidGetProductList", hashMapToModelList(products));
                    }

                    @Override
                    public void onFailure(SYError error) {
                        didFail(HANDLER, error);
                    }
                });
            }
        });
    }

    /**
     * Runs on the UI thread because the success path starts an activity. Products are loaded with
     * -1 as the types value, and PurchaseActivity is launched only after that load succeeds. A
     * failed load sends DidFail, and no purchase starts.
     */
    public static void create(final String productId) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Purchase " + productId);
                PurchaseService_ service = PurchaseService_.getInstance_(activity);
                service.init(-1, new IPurchaseService.LoadProductsHandler() {

                    @Override
                    public void onFailure(SYError error) {
                        didFail(HANDLER, error);
                    }

                    @Override
                    public void onSuccess(HashMap<String, Product> products) {
                        // The purchase itself is carried out by PurchaseActivity.
                        Intent proxyStarter = new Intent(activity, PurchaseActivity.class);
                        // The product id reaches PurchaseActivity as the productId extra of the
                        // intent.
                        proxyStarter.putExtra("productId", productId);
                        activity.startActivity(proxyStarter);
                    }
                });
            }

        });
    }

    /**
     * Asks the SDK to resume pending purchases on the background thread; this method sends nothing
     * to Unity itself.
     */
    public static void resumePendingList() {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                PurchaseService_ service = PurchaseService_.getInstance_(activity);
                service.resumePendingList();
            }
        });
    }

    /**
     * Builds {operation, currency, payment, balance}, taking the last three from each sub-model's
     * getData. A JSONException is only printed, and the fields added before it are still sent. A
     * null model sends {}.
     */
    public static void didSuccess(String handler, String callbackName, CurrencyInfo model) {
        String json = "{}";

        if (model != null) {
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("operation", model.getOperation());
                jsonObject.put("currency", model.getCurrency().getData());
                jsonObject.put("payment", model.getPayment().getData());
                jsonObject.put("balance", model.getBalance().getData());
            } catch (JSONException exception) {
                exception.printStackTrace();
            }

            json = jsonObject.toString();
        }

        Log.d(TAG, "didSuccess " + json);
        UnityPlayer.UnitySendMessage(handler, callbackName, json);
    }

    /**
     * Converts the product map into a ModelList by round-tripping through JSON.
     */
    private static ModelList<Product> hashMapToModelList(HashMap<String, Product> products) {
        // Map keys are dropped, and only each product's data goes into the array, in the map's
        // iteration order, which HashMap does not define.
        JSONArray array = new JSONArray();
        for (Product product : products.values()) {
            array.put(product.getData());
            Log.d(TAG, product.getData().toString());
        }
        // Starts as an empty list, which is returned if building the parsed list below throws.
        ModelList<Product> list = new ModelList<Product>(new ArrayList());

        try {
            // Wraps the array as {list: [...], total_count: n} so ModelList can parse it; three
            // products give a total_count of 3.
            JSONObject json = new JSONObject().put("list", array).put("total_count", array.length());
            list = new ModelList<Product>(Product.class, json);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

}
