/*
 * Connects a Unity game to the Google Play Billing Library and reports each billing event to the
 * Unity object "taltatiaPlusSystem" through UnityPlayer.UnitySendMessage, some as plain flags and
 * others as JSON text. All state is static: SetActivity must run before Initialize, which builds
 * the listeners and then the BillingClient, and Connect starts the service connection that the
 * queries rely on. QueryProducts and QueryPurchases each chain two asynchronous requests, an
 * in-app one first and then one of the caller's type, and cache the results in static arrays.
 * Listener callbacks pass through the On* methods, which store results, to the Platform* methods,
 * which serialize and send them. The launch methods search those cached product arrays.
 */
package com.taltatia.mortar;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** @noinspection ConstantValue*/
@Keep
public class GooglePlayBilling {

    /**
     * Class name used as the prefix of trace signatures, e.g. "GooglePlayBilling.Connect()".
     */
    private static final String KLASS = "GooglePlayBilling";
    /**
     * Short tag placed after the level marker in most log lines.
     */
    private static final String PREFIX = "GPB";
    /**
     * Android log tag for every Log call in this class.
     */
    private static final String TAG = "GooglePlayBilling";

    /**
     * Activity whose application context builds the BillingClient and which hosts billing flows;
     * set only through SetActivity, which rejects null.
     */
    @Keep
    private static Activity s_activity;

    /**
     * True only between an OK OnConnect and the next OnDisconnect; reset to false when the
     * connection listener is created.
     */
    @Keep
    private static boolean s_connection;

    /**
     * Last BillingResult seen by OnConnect, OnConsume, OnQueryProducts, OnLaunchBilling or
     * OnAcknowledge.
     */
    @Keep
    private static BillingResult s_result;

    /**
     * Routes acknowledge results to OnAcknowledge; handed to each acknowledgePurchase call made by
     * Acknowledge.
     */
    @Keep
    private static AcknowledgePurchaseResponseListener s_acknowledgeListener;

    /**
     * Forwards setup completion to OnConnect and service loss to OnDisconnect; passed to
     * startConnection by Connect.
     */
    @Keep
    private static BillingClientStateListener s_connectionListener;

    /**
     * Routes results of Consume requests to OnConsume.
     */
    @Keep
    private static ConsumeResponseListener s_consumeListener;

    /**
     * Receives the second, caller-typed product query started inside QueryProducts and hands it to
     * OnQueryProducts.
     */
    @Keep
    private static ProductDetailsResponseListener s_productsListener;

    /**
     * Receives the second, caller-typed purchase query started inside QueryPurchases and calls
     * OnPurchase with updated set to false.
     */
    @Keep
    private static PurchasesResponseListener s_purchasesQueriedListener;

    /**
     * Registered on the BillingClient, so purchase updates from billing flows reach OnPurchase
     * with updated set to true.
     */
    @Keep
    private static PurchasesUpdatedListener s_purchasesUpdatedListener;

    /**
     * Built once by InitializeBillingClient; every billing request goes through it.
     */
    @Keep
    private static BillingClient s_client;

    /**
     * Products from the caller-typed query, read by the offer-based launch methods; null until the
     * first response, then an array, empty when none came back.
     */
    @Keep
    private static ProductDetails[] s_products;

    /**
     * In-app products from the first step of QueryProducts; null while that request is pending,
     * then an array, empty when that step failed.
     */
    @Keep
    private static ProductDetails[] s_productsIAP;

    /**
     * Purchases from the caller-typed query, with later purchase updates appended to them by
     * OnPurchase.
     */
    @Keep
    private static Purchase[] s_purchases;

    /**
     * In-app purchases from the first step of QueryPurchases; stays null when that step fails.
     */
    @Keep
    private static Purchase[] s_purchasesIAP;

    @Keep
    native private static void NativeJavaToCpp(long pointerNative, String pointerJava, Object param);

    /**
     * Passes the parameter's runtime class name in JNI slash form, so java.lang.String becomes
     * java/lang/String.
     */
    @Keep
    private static void NativeJavaToCpp(long pointerNative, Object param) {
        NativeJavaToCpp(pointerNative, param.getClass().getName().replace('.', '/'), param);
    }

    @Keep
    native private static void NativeOnAcknowledge(int code);

    @Keep
    native private static void NativeOnConnect(int code);

    @Keep
    native private static void NativeOnConsume(int code, String message);

    @Keep
    native private static void NativeOnDisconnect();

    @Keep
    native private static void NativeOnInitialize(boolean result);

    @Keep
    native private static void NativeOnLaunchBilling(int code);

    @Keep
    native private static void NativeOnQueryProducts(String id, String title, String description, String price, float amount);

    @Keep
    native private static void NativeOnQueryProductsBegin();

    @Keep
    native private static void NativeOnQueryProductsEnd(int code);

    @Keep
    native private static void NativeOnQueryPurchases(boolean subscriptions, String token, String id, int type);

    @Keep
    native private static void NativeOnQueryPurchasesBegin();

    @Keep
    native private static void NativeOnQueryPurchasesEnd(int code);

    @Keep
    native private static void NativeOnUpdatePurchases(boolean subscriptions, String token, String id);

    @Keep
    native private static void NativeOnUpdatePurchasesBegin();

    @Keep
    native private static void NativeOnUpdatePurchasesEnd(int code);

    /**
     * Sends "true" only when setup finished with OK; any other response code sends "false".
     */
    private static void PlatformOnConnect(@NonNull BillingResult result) {
        Log.d(TAG, "[DEBUG] GPB:       == Calling UnityPlayer.UnitySendMessage(\"OnConnect\", bool)");
        UnityPlayer.UnitySendMessage("taltatiaPlusSystem", "OnConnect", result.getResponseCode() == BillingClient.BillingResponseCode.OK ? "true" : "false");
    }

    private static void PlatformOnConsume(@NonNull BillingResult result, @NonNull String token) {
        // reserved
    }

    /**
     * Sends an empty payload; the message name alone signals the lost connection.
     */
    private static void PlatformOnDisconnect() {
        UnityPlayer.UnitySendMessage("taltatiaPlusSystem", "OnDisconnect", "");
    }

    /**
     * Reports the outcome of Initialize under the message name OnInit.
     */
    private static void PlatformOnInitialize(boolean initialized) {
        UnityPlayer.UnitySendMessage("taltatiaPlusSystem", "OnInit", initialized ? "true" : "false");
    }

    /**
     * Builds one JSON message from both product caches: first each caller-typed product with its
     * subscription offers, then each in-app product from s_productsIAP with a single price. Shape:
     * {"success":bool,"products":[{"id","offers":[{"plan","id","token","price","currency","amount"}]},{"id","price","currency","amount"}]}.
     * Both loops run whatever the value of success.
     */
    private static void PlatformOnQueryProducts(@NonNull BillingResult result, @NonNull ProductDetails[] products) {
        String api = "OnQueryProducts";
        String data;
        try {
            JSONObject val = new JSONObject();
            val.put("success", result.getResponseCode() == BillingClient.BillingResponseCode.OK);

            JSONArray products_ = new JSONArray();
            final int length = products.length;
            for (int i = 0; i < length; i++) {
                ProductDetails product = products[i];
                JSONObject product_ = new JSONObject();

                product_.put("id", product.getProductId());

                // One entry per subscription offer, carrying base plan, offer id and offer token,
                // the same values the offer-based launch methods later match against.
                JSONArray offers_ = new JSONArray();
                for (ProductDetails.SubscriptionOfferDetails offer : product.getSubscriptionOfferDetails()) {
                    JSONObject offer_ = new JSONObject();

                    String currency = "";
                    long amount = 0;
                    // the first phase with a price decides the offer's price
                    for (ProductDetails.PricingPhase phase : offer.getPricingPhases().getPricingPhaseList()) {
                        // For a free phase followed by a 4990000-micro USD phase, the offer
                        // reports USD and 4990000; when every phase is free the defaults above are
                        // kept.
                        if (phase.getPriceAmountMicros() > 0) {
                            currency = phase.getPriceCurrencyCode();
                            amount = phase.getPriceAmountMicros();
                            break;
                        }
                    }

                    offer_.put("plan", offer.getBasePlanId());
                    offer_.put("id", offer.getOfferId());
                    offer_.put("token", offer.getOfferToken());
                    // Micros are divided by one million, so 4990000 becomes 4.99 before
                    // FormatPrice applies the default locale's currency pattern.
                    offer_.put("price", FormatPrice(currency, (float)(amount / 1e6)));
                    offer_.put("currency", currency);
                    offer_.put("amount", (float)(amount / 1e6));

                    offers_.put(offer_);
                }

                product_.put("offers", offers_);
                products_.put(product_);
            }

            // In-app products carry one-time offer details instead of subscription offers, so each
            // becomes a flat entry with no offers array, appended to the same products list after
            // the subscription entries.
            final int lengthIAP = s_productsIAP.length;
            for (int j = 0; j < lengthIAP; ++j) {
                ProductDetails product = s_productsIAP[j];
                JSONObject product_ = new JSONObject();

                String priceStr = FormatPrice(product.getOneTimePurchaseOfferDetails().getPriceCurrencyCode(),(float)(product.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1e6));

                String currency = product.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                long amount = product.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
                product_.put("id", product.getProductId());
                product_.put("price", priceStr);
                product_.put("currency", currency);
                product_.put("amount", (float)(amount / 1e6));

                products_.put(product_);
            }


            val.put("products", products_);

            data = val.toString();
        } catch (JSONException exception) {
            Log.e(TAG, "[ERROR] GPB:            Cannot serialize product details into a JSON string", exception);
            Log.d(TAG, String.format("[DEBUG] %s:          Callback %s with payload: { \"success\": false }", PREFIX, api));
            UnityPlayer.UnitySendMessage("taltatiaPlusSystem", api, "{ \"success\": false }");
            return;
        } catch (Throwable exception) {
            Log.d(TAG, String.format("[DEBUG] %s:          Callback %s with payload: { \"success\": false }", PREFIX, api));
            UnityPlayer.UnitySendMessage("taltatiaPlusSystem", api, "{ \"success\": false }");
            throw exception;
        }

        Log.d(TAG, String.format("[DEBUG] %s:          Callback %s with payload: %s", PREFIX, api, data));
        UnityPlayer.UnitySendMessage("taltatiaPlusSystem", api, data);
    }

    /**
     * Sends {"result":code,"purchases":[...]} combining the caller-typed purchases, tagged type 0
     * and included in any state, with the in-app purchases, tagged type 1 and included only when
     * PURCHASED. purchasesIAP is null when the in-app step failed, and then only type 0 entries
     * appear.
     */
    private static void PlatformOnQueryPurchases(@NonNull BillingResult result, @NonNull Purchase[] purchases, Purchase[] purchasesIAP) {
        String api = "OnQueryPurchases";
        String data;
        try {
            JSONObject val = new JSONObject();
            val.put("result", result.getResponseCode());

            JSONArray purchases_ = new JSONArray();
            final int length = purchases.length;
            for (int i = 0; i < length; i++) {
                Purchase purchase = purchases[i];
                JSONObject purchase_ = new JSONObject();
                purchase_.put("acknowledged", purchase.isAcknowledged());
                purchase_.put("token", purchase.getPurchaseToken());
                purchase_.put("type", 0);
                // Only the first product id of each purchase is reported; a purchase holding
                // several products shows just that one.
                purchase_.put("product_id", purchase.getProducts().get(0));
                purchases_.put(purchase_);
            }

            if (purchasesIAP != null) {
                final int lengthIAP = purchasesIAP.length;
                for (int i = 0; i < lengthIAP; i++) {
                    Purchase purchase = purchasesIAP[i];
                    // Pending and other non-purchased in-app entries are left out.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        JSONObject purchase_ = new JSONObject();
                        purchase_.put("acknowledged", purchase.isAcknowledged());
                        purchase_.put("token", purchase.getPurchaseToken());
                        purchase_.put("type", 1);
                        purchase_.put("product_id", purchase.getProducts().get(0));
                        purchases_.put(purchase_);
                    }
                }
            }

            val.put("purchases", purchases_);

            data = val.toString();
        } catch (JSONException exception) {
            Log.e(TAG, "[ERROR] GPB:            Cannot serialize purchases into a JSON string", exception);
            Log.d(TAG, String.format("[DEBUG] %s:          Callback %s with payload: { \"success\": false }", PREFIX, api));
            UnityPlayer.UnitySendMessage("taltatiaPlusSystem", api, "{ \"success\": false }");
            return;
        } catch (Throwable exception) {
            Log.d(TAG, String.format("[DEBUG] %s:          Callback %s with payload: { \"success\": false }", PREFIX, api));
            UnityPlayer.UnitySendMessage("taltatiaPlusSystem", api, "{ \"success\": false }");
            throw exception;
        }

        Log.d(TAG, String.format("[DEBUG] %s:          Callback %s with payload: %s", PREFIX, api, data));
        UnityPlayer.UnitySendMessage("taltatiaPlusSystem", api, data);
    }

    /**
     * Formats a price with the default locale's currency pattern for the given ISO 4217 code; e.g.
     * "USD" and 4.99 give "$4.99" under a US English locale.
     */
    static public String FormatPrice(String currencyCode, float price) {
        android.icu.text.NumberFormat formatter = android.icu.text.NumberFormat.getCurrencyInstance();
        formatter.setCurrency(android.icu.util.Currency.getInstance(currencyCode));
        return formatter.format(price);
    }

    /**
     * Sends "true" only when launchBillingFlow returned OK; the purchase itself arrives later
     * through the updated-purchases listener.
     */
    private static void PlatformOnLaunchBilling(@NonNull BillingResult result) {
        UnityPlayer.UnitySendMessage("taltatiaPlusSystem", "OnLaunchBilling", result.getResponseCode() == BillingClient.BillingResponseCode.OK ? "true" : "false");
    }

    /**
     * Sends every cached purchase in PURCHASED state, not only the new ones, because OnPurchase
     * passes the whole accumulated s_purchases. Entries carry no type field, unlike the query
     * message, and only JSON errors are caught here.
     */
    private static void PlatformOnUpdatePurchases(@NonNull BillingResult result, @NonNull Purchase[] purchases) {
        try {
            Log.d(TAG, String.format("[DEBUG] %s:          %d purchase(s) updated", PREFIX, purchases.length));
            JSONObject val = new JSONObject();
            val.put("result", result.getResponseCode());
            JSONArray purchases_ = new JSONArray();
            final int length = purchases.length;
            for (int i = 0; i < length; i++) {
                Purchase purchase = purchases[i];
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    JSONObject purchase_ = new JSONObject();
                    purchase_.put("acknowledged", purchase.isAcknowledged());
                    purchase_.put("token", purchase.getPurchaseToken());
                    purchase_.put("product_id", purchase.getProducts().get(0));
                    purchases_.put(purchase_);
                }
            }
            val.put("purchases", purchases_);
            UnityPlayer.UnitySendMessage("taltatiaPlusSystem", "OnUpdatePurchases", val.toString());
        } catch (JSONException exception) {
            Log.e(TAG, "[ERROR] GPB: cannot serialize purchases", exception);
            UnityPlayer.UnitySendMessage("taltatiaPlusSystem", "OnUpdatePurchases", "{ \"success\": false }");
        }
    }

    /**
     * Sends {"success":true} only for OK and logs a warning with the response code otherwise.
     */
    private static void PlatformOnAcknowledge(@NonNull BillingResult result) {
        try {
            JSONObject ack = new JSONObject();
            ack.put("success", result.getResponseCode() == BillingClient.BillingResponseCode.OK);

            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.w(TAG, String.format("[WARN ] %s: Acknowledge failed with code %d", PREFIX, result.getResponseCode()));
            }

            UnityPlayer.UnitySendMessage("taltatiaPlusSystem", "OnAcknowledge", ack.toString());
        } catch (JSONException exception) {
            Log.e(TAG, "[ERROR] GPB: cannot serialize billing result", exception);
            UnityPlayer.UnitySendMessage("taltatiaPlusSystem", "OnAcknowledge", "{ \"success\": false }");
        }
    }

    /**
     * Must run before Initialize, whose client builder reads the activity's application context; a
     * null argument leaves any earlier activity in place and returns false.
     */
    @Keep
    public static boolean SetActivity(Activity activity) {
        if (activity == null) {
            Log.d(TAG, "[ERROR] GPB:          The activity being set is \"null\"");
            return false;
        }

        s_activity = activity;
        return true;
    }

    /**
     * True only once all six listeners and the client exist; Initialize rechecks it as its last
     * step.
     */
    @Keep
    public static boolean IsInitialized() {
        return	(s_connectionListener != null &&
                 s_productsListener != null &&
                 s_purchasesQueriedListener != null &&
                 s_purchasesUpdatedListener != null &&
                 s_acknowledgeListener != null &&
                 s_consumeListener != null &&
                 s_client != null);
    }

    /**
     * Runs the setup steps in order and stops at the first failure; the client comes last because
     * its builder needs s_purchasesUpdatedListener and s_activity. Each step skips objects that
     * already exist, so a repeated call reuses them. Unity hears the outcome through OnInitialize
     * on success and failure alike.
     */
    @Keep
    public static boolean Initialize() {
        final String signature = GetTraceSignature("Initialize");
        LogTraceEnter(signature);

        boolean success = InitializeBillingClientStateListener();

        if (success) {
            success = InitializeProductDetailsResponseListener();
        }

        if (success) {
            success = InitializePurchasesResponseListener();
        }

        if (success) {
            success = InitializePurchasesUpdatedListener();
        }

        if (success) {
            success = InitializeAcknowledgePurchaseResponseListener();
        }

        if (success) {
            success = InitializeConsumeResponseListener();
        }

        if (success) {
            success = InitializeBillingClient();
        }

        if (success) {
            success = IsInitialized();
        }

        OnInitialize(success);

        LogTraceExit(signature);
        return success;
    }

    /**
     * Creates the connection listener once and clears s_connection at that moment, so IsConnected
     * stays false until setup reports OK.
     */
    @Keep
    private static boolean InitializeBillingClientStateListener() {
        if (s_connectionListener == null) {
            try {
                s_connection = false;
                s_connectionListener = new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(@NonNull BillingResult result) {
                        OnConnect(result);
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        OnDisconnect();
                    }
                };
            } catch (Throwable e) {
                Log.e(TAG, "[ERROR] GPB: cannot create new BillingClientStateListener", e);
                return false;
            }
        }

        return true;
    }

    /**
     * Points the products listener at OnQueryProducts and clears s_products, so HasQueriedProducts
     * reports false until the first response.
     */
    @Keep
    private static boolean InitializeProductDetailsResponseListener() {
        if (s_productsListener == null) {
            try {
                s_products = null;
                s_productsListener = GooglePlayBilling::OnQueryProducts;
            } catch (Throwable e) {
                Log.e(TAG, "[ERROR] GPB: cannot create new ProductDetailsResponseListener", e);
                return false;
            }
        }

        return true;
    }

    /**
     * Routes caller-typed purchase query results to OnPurchase as a query, which replaces the
     * cache, and clears the cached purchases.
     */
    @Keep
    private static boolean InitializePurchasesResponseListener() {
        if (s_purchasesQueriedListener == null) {
            try {
                s_purchases = null;
                s_purchasesQueriedListener = (result, purchases) -> OnPurchase(result, purchases, false);
            } catch (Throwable e) {
                Log.e(TAG, "[ERROR] GPB: cannot create new PurchasesResponseListener", e);
                return false;
            }
        }

        return true;
    }

    /**
     * Routes purchase updates to OnPurchase with updated true, which appends to the cache rather
     * than replacing it; also clears the cached purchases.
     */
    @Keep
    private static boolean InitializePurchasesUpdatedListener() {
        if (s_purchasesUpdatedListener == null) {
            try {
                s_purchases = null;
                s_purchasesUpdatedListener = (result, purchases) -> OnPurchase(result, purchases, true);
            } catch (Throwable e) {
                Log.e(TAG, "[ERROR] GPB: cannot create new PurchasesUpdatedListener", e);
                return false;
            }
        }

        return true;
    }

    /**
     * Wraps OnAcknowledge as the listener for acknowledgePurchase; returns false only if creating
     * it throws.
     */
    @Keep
    private static boolean InitializeAcknowledgePurchaseResponseListener() {
        if (s_consumeListener == null) {
            try {
                s_acknowledgeListener = result -> OnAcknowledge(result);
            } catch (Throwable e) {
                Log.e(TAG, "[ERROR] GPB: cannot create new AcknowledgePurchaseResponseListener", e);
                return false;
            }
        }

        return true;
    }

    /**
     * Wraps OnConsume as the listener for consumeAsync; returns false only if creating it throws.
     */
    @Keep
    private static boolean InitializeConsumeResponseListener() {
        if (s_consumeListener == null) {
            try {
                s_consumeListener = (result, token) -> OnConsume(result, token);
            } catch (Throwable e) {
                Log.e(TAG, "[ERROR] GPB: cannot create new ConsumeResponseListener", e);
                return false;
            }
        }

        return true;
    }

    /**
     * Builds the client from the application context, not the activity, and registers the
     * updated-purchases listener. A null s_activity throws inside the try and makes this return
     * false. enablePendingPurchases lets purchase lists hold pending entries, which the senders
     * filter out by PurchaseState.
     */
    @Keep
    private static boolean InitializeBillingClient() {
        if (s_client == null) {
            try {
                s_client = BillingClient.newBuilder(s_activity.getApplicationContext())
                                .setListener(s_purchasesUpdatedListener)
                                .enablePendingPurchases()
                                .build();
            } catch (Throwable e) {
                Log.e(TAG, "[ERROR] GPB: cannot create new BillingClient", e);
                return false;
            }
        }

        return true;
    }

    /**
     * Reflects the last setup or disconnect callback, not a live check of the service.
     */
    @Keep
    public static boolean IsConnected() {
        return s_connectionListener != null && s_connection;
    }

    /**
     * Returns true when the connection request was issued; the real outcome arrives later in
     * OnConnect. A null client throws into the catch and yields false.
     */
    @Keep
    public static boolean Connect() {
        final String signature = GetTraceSignature("Connect");
        LogTraceEnter(signature);

        boolean success = true;

        try {
            s_client.startConnection(s_connectionListener);
        } catch (Throwable e) {
            Log.e(TAG, "[ERROR] GPB: cannot call BillingClient.startConnection", e);
            success = false;
        }

        LogTraceExit(signature);

        return success;
    }

    /**
     * True after any products response, including a failed one, because OnQueryProducts stores an
     * array in every case.
     */
    @Keep
    public static boolean HasQueriedProducts() {
        return s_productsListener != null && s_products != null;
    }

    /**
     * Issues an in-app query for productId and productIAP; its callback caches them in
     * s_productsIAP and then queries id with the caller's type, whose result goes through
     * s_productsListener to OnQueryProducts. The return value only says whether the first request
     * was issued; Unity hears the outcome through OnQueryProducts after the second step, or
     * directly when the first step fails.
     */
    @Keep
    public static boolean QueryProducts(String id, String type, String productId, String productIAP) {
        final String signature = GetTraceSignature("QueryProducts", id, type, productId, productIAP);
        LogTraceEnter(signature);

        boolean success = true;

        try {

            // Both ids are queried as in-app products, whatever type is passed for id.
            List<QueryProductDetailsParams.Product> products = List.of(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType("inapp").build(),QueryProductDetailsParams.Product.newBuilder().setProductId(productIAP).setProductType("inapp").build());
            QueryProductDetailsParams paramsIAP = QueryProductDetailsParams.newBuilder().setProductList(products).build();
            // Cleared so a launch attempt during the request finds no in-app products from an
            // earlier query.
            s_productsIAP = null;

            s_client.queryProductDetailsAsync(paramsIAP, new ProductDetailsResponseListener() {
                @Override
                public  void onProductDetailsResponse(@NonNull BillingResult result, @Nullable List<ProductDetails> details) {
                    final String signature = GetTraceSignature("OnQueryProductsIAP", id, type, productId);
                    LogTraceEnter(signature);

                    // Set before branching so PlatformOnQueryProducts, which iterates
                    // s_productsIAP without a null check, gets an array even when this step
                    // failed.
                    s_productsIAP = new ProductDetails[0];

                    if (result.getResponseCode() == BillingResponseCode.OK) {
                        try {

                            if (details == null) {
                                Log.w(TAG, "No (in-app) products queried");
                            } else {
                                Log.d(TAG, String.format("%d (in-app) products queried", details.size()));
                                s_productsIAP = new ProductDetails[details.size()];
                                s_productsIAP = details.toArray(s_productsIAP);
                            }

                            List<QueryProductDetailsParams.Product> products = List.of(QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(type).build());
                            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();

                            // Cleared before the second request so HasQueriedProducts turns false
                            // until OnQueryProducts stores the new result.
                            s_products = null;
                            s_client.queryProductDetailsAsync(params, s_productsListener);
                            // OnQueryProducts will be handled by the request above
                        } catch (Throwable e) {
                            Log.e(TAG, "Problem calling BillingClient.queryProductDetailsAsync", e);
                            // A failed second request is reported as ERROR with no caller-typed
                            // products, still followed by any in-app products cached above.
                            OnQueryProducts(BillingResult.newBuilder().setResponseCode(BillingResponseCode.ERROR).build(), null);
                        }
                    } else {
                        // The in-app step failed: its own result is reported, s_productsIAP stays
                        // empty and the caller-typed query is never sent.
                        OnQueryProducts(result, null);
                    }

                    LogTraceExit(signature);
                }
            });
        } catch (Throwable e) {
            Log.e(TAG, String.format("[ERROR] %s: cannot call BillingClient.queryProductDetailsAsync", PREFIX), e);
            success = false;
        }



        LogTraceExit(signature);
        return success;
    }

    /**
     * True after any purchase query or update response, since OnPurchase stores at least an empty
     * array.
     */
    @Keep
    public static boolean HasQueriedPurchases() {
        return s_purchasesQueriedListener != null && s_purchases != null;
    }

    /**
     * Queries in-app purchases first, caching them in s_purchasesIAP, then purchases of the given
     * type, which reach OnPurchase as a query and produce one OnQueryPurchases message holding
     * both sets. Returns only whether the first request was issued.
     */
    @Keep
    public static boolean QueryPurchases(String type) {
        final String signature = GetTraceSignature("QueryPurchases", type);
        LogTraceEnter(signature);

        boolean success = true;

        try {
            QueryPurchasesParams paramsIAP = QueryPurchasesParams.newBuilder().setProductType("inapp").build();
            s_purchasesIAP = null;

            s_client.queryPurchasesAsync(paramsIAP, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(@NonNull BillingResult result, @NonNull List<Purchase> purchases) {
                    if (result.getResponseCode() == BillingResponseCode.OK) {
                        try {

                            if (purchases != null) {
                                s_purchasesIAP = new Purchase[purchases.size()];
                                s_purchasesIAP = purchases.toArray(s_purchasesIAP);
                            }

                            QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(type).build();
                            s_purchases = null;
                            s_client.queryPurchasesAsync(params, s_purchasesQueriedListener);
                            // OnQueryPurchases will be handled by the request above
                        } catch (Throwable e) {
                            Log.e(TAG, String.format("[ERROR] %s: cannot call BillingClient.queryPurchasesAsync", PREFIX), e);
                            // Reported as an ERROR query with a null list, so OnPurchase sends
                            // whatever purchases are cached at that point.
                            OnPurchase(BillingResult.newBuilder().setResponseCode(BillingResponseCode.ERROR).build(), null, false);
                        }
                    } else {
                        Log.e(TAG, String.format("[ERROR] %s: cannot call BillingClient.queryPurchasesAsync", PREFIX));
                        // The original response code is replaced by ERROR, and s_purchasesIAP is
                        // still null from before the request, so only caller-typed purchases can
                        // appear in the message.
                        OnPurchase(BillingResult.newBuilder().setResponseCode(BillingResponseCode.ERROR).build(), null, false);
                    }
                }
            });
        } catch (Throwable e) {
            Log.e(TAG, String.format("[ERROR] %s: cannot call BillingClient.queryPurchasesAsync", PREFIX), e);
            success = false;
        }

        LogTraceExit(signature);
        return success;
    }

    /**
     * The ids travel in swapped slots: offerId goes in the token parameter and planId in attr,
     * which matches the FindOfferById(offers, plan, id) call further down.
     */
    @Keep
    public static int LaunchBillingByProductIdAndOfferId(String id, String planId, String offerId) {
        return LaunchBillingByProductIdAndOfferAttribute(id, offerId, planId);
    }

    /**
     * A null attr makes the shared method match the offer by its token.
     */
    @Keep
    public static int LaunchBillingByProductIdAndOfferToken(String id, String token) {
        return LaunchBillingByProductIdAndOfferAttribute(id, token, null);
    }

    /**
     * Finds the product in s_products, then one of its subscription offers, by token when attr is
     * null or by base plan attr and offer id token otherwise, and launches the flow with that
     * offer's token. Returns the launch response code; any failed lookup, including one that
     * throws, leaves result unchanged.
     */
    private static int LaunchBillingByProductIdAndOfferAttribute(String id, String token, String attr) {
        boolean success = true;
        // returned when the billing flow was never launched
        int result = -4;

        try {
            ProductDetails[] products = GooglePlayBilling.s_products;
            ProductDetails product = FindProductById(products, id);
            if (product == null) {
                Log.w(TAG, String.format("[WARN ] %s: Could not find a matching product of %d: %s", PREFIX, products.length, id));
                success = false;
            }

            ProductDetails.SubscriptionOfferDetails[] offers = null;
            if (success) {
                List<ProductDetails.SubscriptionOfferDetails> list = product.getSubscriptionOfferDetails();
                // A product without subscription offers yields an empty array, so the offer search
                // below finds nothing.
                if (list == null)
                    offers = new ProductDetails.SubscriptionOfferDetails[0];
                else
                    offers = list.toArray(new ProductDetails.SubscriptionOfferDetails[0]);
            }

            ProductDetails.SubscriptionOfferDetails offer = null;
            if (success) {
                if (attr == null) {
                    offer = FindOfferByToken(offers, token);
                    if (offer == null) {
                        Log.w(TAG, String.format("[WARN ] %s: Could not find a matching offer out of %d (token): %s", PREFIX, offers.length, token));
                        success = false;
                    }
                } else {
                    offer = FindOfferById(offers, attr, token);
                    if (offer == null) {
                        Log.w(TAG, String.format("[WARN ] %s: Could not find a matching offer out of %d (id): %s", PREFIX, offers.length, token));
                        success = false;
                    }
                }
            }

            // result changes only here, so every earlier failure returns the initial value.
            if (success) {
                Log.d(TAG, String.format("[DEBUG] GPB:          Launching billing for %s:%s:%s (%s)", product.getProductId(), offer.getBasePlanId(), offer.getOfferId(), offer.getOfferToken()));
                result = LaunchBillingByProductDetailsAndOfferToken(product, offer.getOfferToken());
                success = result == BillingResponseCode.OK;
            }
        } catch (Throwable e) {
            success = false;
            Log.e(TAG, String.format("[ERROR] %s: error while searching for a matching product & offer & plan: %s & %s & %s", PREFIX, id, token, attr), e);
        }

        if (!success) {
            Log.w(TAG, "[WARN ] GPB: Billing flow did not succeed!");
        }

        return result;
    }

    /**
     * Launches the purchase screen on s_activity for one product and offer token, and reports the
     * result to Unity before returning its response code.
     */
    @Keep
    private static int LaunchBillingByProductDetailsAndOfferToken(@NonNull ProductDetails product, String offerToken) {
        List<BillingFlowParams.ProductDetailsParams> list = List.of(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).setOfferToken(offerToken).build());

        BillingFlowParams params = BillingFlowParams.newBuilder().setProductDetailsParamsList(list).build();
        BillingResult result = s_client.launchBillingFlow(s_activity, params);

        OnLaunchBilling(result);

        return result.getResponseCode();
    }

    /**
     * Launches a one-time purchase for an in-app product cached by QueryProducts, without an offer
     * token. Returns the launch response code, or the initial value when the product is not found
     * or the lookup throws.
     */
    @Keep
    public static int LaunchBillingIAP(String productIAP) {
        boolean success = true;
        // returned when the billing flow was never launched
        int result = -4;

        try {
            ProductDetails[] productsIAP = GooglePlayBilling.s_productsIAP;

            ProductDetails product = FindProductById(productsIAP, productIAP);
            if (product == null) {
                Log.w(TAG, String.format("[WARN ] %s: Could not find a matching product of %d: %s", PREFIX, productsIAP.length, productIAP));
                success = false;
            }

            if (success) {
                List<BillingFlowParams.ProductDetailsParams> list = List.of(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).build());

                BillingFlowParams params = BillingFlowParams.newBuilder().setProductDetailsParamsList(list).build();
                BillingResult inAppResult = s_client.launchBillingFlow(s_activity, params);

                OnLaunchBilling(inAppResult);
                result = inAppResult.getResponseCode();

                success = result == BillingResponseCode.OK;
                Log.d(TAG, String.format("[DEBUG] %s: OnLaunchBilling %s:%d", PREFIX, inAppResult.getDebugMessage(), inAppResult.getResponseCode()));

            }
        } catch (Throwable e) {
            success = false;
            Log.e(TAG, String.format("[ERROR] %s: error while searching for a matching product & offer & plan: %s", PREFIX, productIAP), e);
        }

        if (!success) {
            Log.w(TAG, "[WARN ] GPB: Billing flow did not succeed!");
        }

        return result;
    }

    /**
     * Consumes a purchase token with a listener that only logs, so neither OnConsume nor any Unity
     * message follows.
     */
    @Keep
    public static void testConsumePurchase(String token) {
        s_client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(), new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                Log.i("onConsumeResponse", "Consumed!");
            }
        });
    }

    /**
     * Returns true once the acknowledge request is issued; the outcome reaches Unity later as
     * OnAcknowledge through s_acknowledgeListener.
     */
    @Keep
    public static boolean Acknowledge(String token) {
        boolean success = true;
        try {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build();
            s_client.acknowledgePurchase(params, s_acknowledgeListener);
            // OnAcknowledge will be handled by the request above
        } catch (Throwable e) {
            Log.e(TAG, String.format("[ERROR] %s: cannot call BillingClient.acknowledgePurchase", PREFIX), e);
            success = false;
        }

        return success;
    }

    /**
     * Returns true once the consume request is issued; the outcome later reaches OnConsume through
     * s_consumeListener.
     */
    @Keep
    public static boolean Consume(String token) {
        boolean success = true;
        try {
            ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(token).build();
            s_client.consumeAsync(params, s_consumeListener);
            // OnConsume will be handled by the request above
        } catch (Throwable e) {
            Log.e(TAG, String.format("[ERROR] %s: cannot call BillingClient.consumeAsync", PREFIX), e);
            success = false;
        }

        return success;
    }

    @Keep
    private static void OnInitialize(boolean result) {
        final String signature = GetTraceSignature("OnInitialize", result);
        LogTraceEnter(signature);

        PlatformOnInitialize(result);

        LogTraceExit(signature);
    }

    /**
     * Records the setup result; only OK marks the service connected.
     */
    @Keep
    private static void OnConnect(@NonNull BillingResult result) {
        final String signature = GetTraceSignature("OnConnect", result);
        LogTraceEnter(signature);

        s_result = result;
        s_connection = result.getResponseCode() == BillingClient.BillingResponseCode.OK;

        PlatformOnConnect(result);

        LogTraceExit(signature);
    }

    @Keep
    private static void OnConsume(@NonNull BillingResult result, @NonNull final String token) {
        final String signature = GetTraceSignature("OnConsume", result, token);
        LogTraceEnter(signature);

        s_result = result;

        PlatformOnConsume(result, token);

        LogTraceExit(signature);
    }

    /**
     * Clears the connection flag so IsConnected turns false; nothing in this class reconnects the
     * client.
     */
    @Keep
    private static void OnDisconnect() {
        final String signature = GetTraceSignature("OnDisconnect");
        LogTraceEnter(signature);

        s_connection = false;

        PlatformOnDisconnect();

        LogTraceExit(signature);
    }

    /**
     * Replaces s_products with the response; a null list leaves an empty array, so a failed query
     * still makes HasQueriedProducts true and sends success false with only the in-app entries.
     */
    @Keep
    private static void OnQueryProducts(@NonNull BillingResult result, @Nullable List<ProductDetails> products) {
        final String signature = GetTraceSignature("OnQueryProductsSubs", result, products);
        LogTraceEnter(signature);



        s_result = result;
        s_products = new ProductDetails[0];
        if (products == null) {
            Log.w(TAG, "[WARN ] GPB:          No (subs) products queried!");
        } else {
            Log.d(TAG, String.format("[DEBUG] GPB:          %d (subs) products(s) queried!", products.size()));
            s_products = new ProductDetails[products.size()];
            s_products = products.toArray(s_products);
        }

        PlatformOnQueryProducts(result, s_products);

        LogTraceExit(signature);
    }

    /**
     * Merges purchase results into s_purchases. Updates append to the cache, so 2 cached purchases
     * plus 1 update give a 3-element array with the new one at index 2, and Unity receives all 3
     * filtered to PURCHASED. Queries replace the cache and are reported together with
     * s_purchasesIAP.
     */
    @Keep
    private static void OnPurchase(@NonNull BillingResult result, @Nullable List<Purchase> purchases, boolean updated) {
        final String signature = GetTraceSignature("OnPurchase", result, purchases, updated);
        LogTraceEnter(signature);

        // Ensures an array so the length check and copy below never see null.
        if (s_purchases == null) {
            s_purchases = new Purchase[0];
        }

        if (updated) {
            if (purchases == null) {
                Log.w(TAG, "[WARN ] GPB:          No updates queried!");
            } else {
                Log.d(TAG, String.format("[DEBUG] GPB:          %d update(s) queried!", purchases.size()));
                if (s_purchases.length == 0) {
                    s_purchases = new Purchase[purchases.size()];
                    s_purchases = purchases.toArray(s_purchases);
                } else {
                    Purchase[] append = purchases.toArray(new Purchase[purchases.size()]);
                    int lengthOld = s_purchases.length;
                    int lengthNew = lengthOld + append.length;

                    Purchase[] temp = Arrays.copyOf(s_purchases, lengthNew);
                    System.arraycopy(append, 0, temp, lengthOld, append.length);

                    s_purchases = temp;
                }
            }

            PlatformOnUpdatePurchases(result, s_purchases);
        } else {
            // A null query list keeps whatever was cached before.
            if (purchases == null) {
                Log.w(TAG, "[WARN ] GPB:          No purchases queried!");
            } else {
                Log.d(TAG, String.format("[TRACE] GPB:          %d purchase(s) queried!", purchases.size()));
                s_purchases = new Purchase[purchases.size()];
                s_purchases = purchases.toArray(s_purchases);
            }

            PlatformOnQueryPurchases(result, s_purchases, s_purchasesIAP);
        }

        LogTraceExit(signature);
    }

    @Keep
    private static void OnLaunchBilling(@NonNull BillingResult result) {
        final String signature = GetTraceSignature("OnLaunchBilling", result);
        LogTraceEnter(signature);

        s_result = result;

        PlatformOnLaunchBilling(result);

        LogTraceExit(signature);
    }

    @Keep
    private static void OnAcknowledge(@NonNull BillingResult result) {
        final String signature = GetTraceSignature("OnAcknowledge", result);
        LogTraceEnter(signature);

        s_result = result;

        PlatformOnAcknowledge(result);

        LogTraceExit(signature);
    }

    /**
     * Returns e.g. "GooglePlayBilling.Connect()" for trace lines.
     */
    @Keep
    private static String GetTraceSignatureWithClass(String klass, String method) {
        return String.format("%s.%s()", klass, method);
    }

    @Keep
    private static String GetTraceSignature(String method) {
        return GetTraceSignatureWithClass(KLASS, method);
    }

    /**
     * Lists the runtime simple class names of the arguments, not their values, with <null> for
     * nulls; e.g. a BillingResult, null and true give "GooglePlayBilling.OnPurchase(BillingResult,
     * <null>, Boolean)".
     */
    @Keep
    private static String GetTraceSignatureWithClass(String klass, String method, Object... list) {
        Collection<String> types = new ArrayList<>(list.length);
        for (Object object : list) {
            if (object == null)
                types.add("<null>");
            else
                types.add(object.getClass().getSimpleName());
        }

        return String.format("%s.%s(%s)", klass, method, String.join(", ", types));
    }

    /**
     * Called with only a method name, Java picks the fixed-arity overload instead, which yields
     * empty parentheses; this variadic form serves calls with arguments.
     */
    @Keep
    private static String GetTraceSignature(String method, Object... list) {
        return GetTraceSignatureWithClass(KLASS, method, list);
    }

    /**
     * >> marks entry and << marks exit, so paired lines bracket each traced call.
     */
    @Keep
    private static void LogTraceEnter(String signature) {
        Log.d(TAG, String.format("[TRACE] %s:       >> %s", PREFIX, signature));
    }

    @Keep
    private static void LogTraceExit(String signature) {
        Log.d(TAG, String.format("[TRACE] %s:       << %s", PREFIX, signature));
    }

    /**
     * Linear search returning the first product whose id equals id, or null; the array must not be
     * null.
     */
    @Keep
    private static ProductDetails FindProductById(@NonNull ProductDetails[] products, String id) {
        for (ProductDetails product : products) {
            if (product.getProductId().equals(id)) {
                return product;
            }
        }

        return null;
    }

    /**
     * Returns the first offer whose base plan equals plan and whose offer id equals id, or null;
     * every offer is still logged after a match, and the continue keeps the first match from being
     * overwritten.
     */
    @Keep
    private static ProductDetails.SubscriptionOfferDetails FindOfferById(@NonNull ProductDetails.SubscriptionOfferDetails[] offers, String plan, String id) {
        final String signature = GetTraceSignature("FindOfferById", offers, plan, id);
        LogTraceEnter(signature);

        ProductDetails.SubscriptionOfferDetails result = null;

        for (ProductDetails.SubscriptionOfferDetails offer : offers) {
            Log.d(TAG, String.format("[DEBUG] GPB:          Evaluating offer %s:%s (%s)", offer.getBasePlanId(), offer.getOfferId(), offer.getOfferToken()));

            if (result != null)
                continue;

            if (plan.equals(offer.getBasePlanId())) {
                String offerId = offer.getOfferId();
                // An empty id selects an offer whose getOfferId is null.
                if (id.equals(offerId) || (id.equals("") && offerId == null)) {
                    result = offer;
                }
            }
        }

        LogTraceExit(signature);
        return result;
    }

    /**
     * Returns the first offer whose token equals token, logging each offer examined; null when
     * none match.
     */
    @Keep
    private static ProductDetails.SubscriptionOfferDetails FindOfferByToken(@NonNull ProductDetails.SubscriptionOfferDetails[] offers, String token) {
        final String signature = GetTraceSignature("FindOfferByToken", offers, token);
        LogTraceEnter(signature);

        ProductDetails.SubscriptionOfferDetails result = null;

        for (ProductDetails.SubscriptionOfferDetails offer : offers) {
            Log.d(TAG, String.format("[DEBUG] GPB:          Evaluating offer %s:%s (%s)", offer.getBasePlanId(), offer.getOfferId(), offer.getOfferToken()));

            if (result != null)
                continue;

            if (token.equals(offer.getOfferToken())) {
                result = offer;
            }
        }

        LogTraceExit(signature);
        return result;
    }
}
