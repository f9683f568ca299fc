package com.taltatia.purchasing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.unity3d.player.UnityPlayer;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleBillingBridge implements PurchasesUpdatedListener {
    
    private static final String TAG = "GoogleBillingBridge";
    /**
     * Unity routes every OnPurchaseResult message to this object by name, so renaming either side
     * breaks delivery.
     */
    private final String unityGameObject = "TaltatiaPlusSystem"; // This must match the Unity GameObject expecting the callback
    private static GoogleBillingBridge _instance;
    private static String _countryCode = "";
    private Activity _activity;
    private BillingClient _billingClient;
    private List<ProductDetails> _productDetailsList = null;

    // Static buy result codes returned back to Unity.
    public static final int BUY_RESULT_OK = 0;
    /**
     * Unity reads these values as plain ints, so keep the existing numbers when adding or
     * reordering codes.
     */
    public static final int BUY_RESULT_PRODUCT_DETAILS_UNAVAILABLE = 1;
    public static final int BUY_RESULT_PRODUCT_NOT_AVAILABLE = 2;
    public static final int BUY_RESULT_LAUNCH_FAILED = 3;
    public static final int BUY_RESULT_EXCEPTION = 4;

    // Static method for Unity to create/get the singleton instance
    public static boolean init(Activity activity, final String productKey) {
        // Only the first call builds the bridge; later calls ignore their activity and productKey
        // and still return true.
        if (_instance == null) {
            _instance = new GoogleBillingBridge(activity, productKey);
        }
        return true;
    }

    /**
     * Static entry points only use _instance, so an instance built directly here is never reached
     * from Unity.
     */
    public GoogleBillingBridge(Activity activity, final String productKey) {
        _activity = activity;
        _billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        
        // Connect to Google Play
        _billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // On a failed setup nothing is queried, so the product list stays null and the
                // country code stays "".
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Query product details after successful connection
                    queryProductDetails(productKey);
                    
                    // Also query billing config to get country code
                    GetBillingConfigParams params = GetBillingConfigParams.newBuilder().build();
                    _billingClient.getBillingConfigAsync(params, new BillingConfigResponseListener() {
                        @Override
                        public void onBillingConfigResponse(
                                BillingResult billingResult,
                                BillingConfig billingConfig) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                if (billingConfig != null) {
                                    // Static and empty until this async reply arrives, so early
                                    // getStorefrontCountry() calls return "".
                                    _countryCode = billingConfig.getCountryCode();
                                }
                            }
                        }
                    });
                }
            }
            
            @Override
            public void onBillingServiceDisconnected() {
                // This is only logged; the connection is not restarted here.
                Log.w(TAG, "Billing disconnected");
            }
        });
    }

    // Static method for Unity to buy a product.
    // Always returns an immediate status code; result is delivered asynchronously via the billing library.
    public static int buyProduct(String productId, String basePlanId, String offerId) {
        if (_instance == null) {
            Log.w(TAG, "GoogleBillingBridge instance is null. Did you call init(...) first?");
            return BUY_RESULT_PRODUCT_DETAILS_UNAVAILABLE;
        }
        return _instance.internalBuyProduct(productId, basePlanId, offerId);
    }
    
    /**
     * Queried as SUBS only, so a one-time product id yields no details and later buys report it
     * unavailable.
     */
    public void queryProductDetails(String productKey) {
        // productType must be BillingClient.ProductType.SUBS for subscriptions
        final QueryProductDetailsParams.Product product =
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productKey)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build();

        final QueryProductDetailsParams params =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(Collections.singletonList(product))
                        .build();

        // Listener receives the billingResult and the productDetailsList
        _billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
            JSONArray productArray = new JSONArray();

            try {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                        productDetailsList != null) {
                    // Replaces rather than merges, and only on OK, so a failed query leaves the
                    // previous list (or null) in place.
                    _productDetailsList = productDetailsList;
                }
            } catch (Exception e) {
                Log.e(TAG, "Error sending product info to Unity: " + e.getMessage());
            }
        });
    }

    /**
     * Returns price info for a specific subscription product/base plan/offer (same lookup logic as purchase),
     * without launching the purchase flow. Uses the first pricing phase at response time.
     */
    public static String getProductPriceInfo(String productId, String basePlanId, String offerId) {
        if (_instance == null) {
            Log.w(TAG, "getProductPriceInfo called before init");
            return "";
        }

        // Null until the async query in the constructor completes, even after init() has returned.
        if (_instance._productDetailsList == null) {
            Log.w(TAG, "ProductDetailsList is not available when requesting price info. Make sure init() has completed and queryProductDetails() has run.");
            return "";
        }

        // A null offerId becomes "", which matches base-plan offers whose getOfferId() is null.
        final String offerKey = (offerId == null) ? "" : offerId;

        try {
            for (ProductDetails productDetails : _instance._productDetailsList) {
                final String productKey = productDetails.getProductId();
                if (!productKey.equals(productId)) {
                    continue;
                }

                final List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
                if (offers == null) {
                    continue;
                }

                for (ProductDetails.SubscriptionOfferDetails offer : offers) {
                    final String planKey = offer.getBasePlanId();
                    // Unlike a purchase, a null or empty basePlanId here matches any plan, and the
                    // first matching offer in list order wins.
                    if (basePlanId != null && !basePlanId.isEmpty() && !planKey.equals(basePlanId)) {
                        continue;
                    }

                    String currentOfferId = offer.getOfferId();
                    if (currentOfferId == null) {
                        currentOfferId = "";
                    }
                    if (!offerKey.equals(currentOfferId)) {
                        continue;
                    }

                    final List<ProductDetails.PricingPhase> phases =
                            offer.getPricingPhases().getPricingPhaseList();
                    // Returns "" for the first matching offer without phases and does not try
                    // later offers.
                    if (phases == null || phases.isEmpty()) {
                        Log.w(TAG, "No pricing phases for " + productKey + " base plan " + planKey + " offer " + offerKey);
                        return "";
                    }

                    // The first phase is the intro or trial phase when the offer has one, so this
                    // can be a free or discounted price rather than the recurring one.
                    final ProductDetails.PricingPhase phase = phases.get(0);
                    final String currencyCode = phase.getPriceCurrencyCode();
                    final String formattedPrice = phase.getFormattedPrice();
                    // Price in millionths of the currency unit; 4.99 is returned as 4990000.
                    final long priceAmountMicros = phase.getPriceAmountMicros();

                    JSONObject o = new JSONObject();
                    o.put("currencyCode", currencyCode);
                    o.put("formattedPrice", formattedPrice);
                    o.put("priceAmountMicros", priceAmountMicros);
                    // Example:
                    // {"currencyCode":"USD","formattedPrice":"$4.99","priceAmountMicros":4990000}.
                    return o.toString();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "internalGetProductPriceInfo Exception: " + e.getMessage());
        }

        // "" covers no match, no list and exceptions alike, so callers cannot tell which happened.
        return "";
    }

    private int internalBuyProduct(String productId, String basePlanId, String offerId) {
        // 1. Ensure we actually queried something
        if (_productDetailsList == null) {
            Log.w(TAG, "ProductDetailsList is not available. Call queryProductDetails(...) for the subscription product you want before calling buyProduct.");
            return BUY_RESULT_PRODUCT_DETAILS_UNAVAILABLE;
        }

        // Normalize offerId
        final String offerKey = (offerId == null) ? "" : offerId;

        try {
            // 2. Find the matching ProductDetails (product id)
            for (ProductDetails productDetails : _productDetailsList) {
                final String productKey = productDetails.getProductId();

                // Only the first product with this id is examined; either branch below returns
                // without checking later entries.
                if (!productKey.equals(productId)) {
                    // not the product we care about
                    continue;
                }

                // 3. Get subscription offers for this product
                final List<ProductDetails.SubscriptionOfferDetails> listOfOffers =
                        productDetails.getSubscriptionOfferDetails();
                if (listOfOffers == null) {
                    Log.w(TAG, "ProductDetailsList does not contain subscription offer details for the combination you want. Make sure you queried the correct subscription id.");
                    return BUY_RESULT_PRODUCT_NOT_AVAILABLE;
                }

                // 4. Iterate offers, looking for matching basePlanId AND offerId
                for (ProductDetails.SubscriptionOfferDetails offer : listOfOffers) {
                    final String planKey = offer.getBasePlanId();

                    // Exact match only; there is no wildcard here, so a null basePlanId never
                    // matches.
                    if (!planKey.equals(basePlanId)) {
                        continue;
                    }

                    String currentOfferId = offer.getOfferId(); // may be null
                    if (currentOfferId == null) {
                        currentOfferId = "";
                    }

                    if (!currentOfferId.equals(offerKey)) {
                        continue;
                    }

                    // 5. We found an exact match for productId + basePlanId + offerId
                    Log.d(TAG, "Found Product Id: " + productKey +
                                    " with Base Plan Id: " + planKey +
                                    " offerId: " + currentOfferId);

                    // This token is needed to launch billing flow with this specific offer
                    final String offerToken = offer.getOfferToken();

                    final List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                            Collections.singletonList(
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(productDetails)
                                            .setOfferToken(offerToken)
                                            .build()
                            );

                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build();

                    BillingResult billingResult = _billingClient.launchBillingFlow(_activity, billingFlowParams);

                    // OK only means the purchase UI opened; the real outcome arrives later in
                    // onPurchasesUpdated.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        return BUY_RESULT_OK; // success path
                    } else {
                        Log.w(TAG, "Unable to trigger the purchase. BillingResponseCode=" + billingResult.getResponseCode() +
                                " Message=" + billingResult.getDebugMessage());
                        return BUY_RESULT_LAUNCH_FAILED;
                    }
                }

                // We looked at all offers for this product and never found a match for basePlanId+offerId
                Log.w(TAG, "The product, base plan and offer combination you requested isn't available. ProductId=" + productId + " BasePlanId=" + basePlanId + " OfferId=" + offerKey);
                // Reached when the product matched but none of its offers did.
                return BUY_RESULT_PRODUCT_NOT_AVAILABLE;
            }

            // 6. We looked at all products and never matched productId at all
            Log.w(TAG, "No matching subscription product found for ProductId=" + productId + " BasePlanId=" + basePlanId + " OfferId=" + offerKey);
            return BUY_RESULT_PRODUCT_NOT_AVAILABLE;

        } catch (Exception e) {
            Log.e(TAG, "Buy Product Exception: " + e.getMessage());
            return BUY_RESULT_EXCEPTION;
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        final int responseCode = billingResult.getResponseCode();
        final String debugMessage = billingResult.getDebugMessage();

        // Pending purchases also arrive here with OK and are reported to Unity as results, but
        // handlePurchase does not acknowledge them.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            // Unity gets one OnPurchaseResult per purchase, after the acknowledge request is sent
            // but before its reply.
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);

                // Send success result + meta
                try {
                    JSONObject result = new JSONObject();
                    // Only the first product id is reported, and "" when the purchase lists none.
                    result.put("productId", (purchase.getProducts() != null && !purchase.getProducts().isEmpty()) ? purchase.getProducts().get(0) : "");
                    result.put("orderId", purchase.getOrderId());
                    result.put("purchaseToken", purchase.getPurchaseToken());
                    result.put("responseCode", responseCode);
                    result.put("message", debugMessage != null ? debugMessage : "");
                    String originalJson = purchase.getOriginalJson();
                    String signature = purchase.getSignature();
                    // originalJson and signature are passed on so Unity-side code can verify the
                    // purchase.
                    result.put("originalJson", originalJson != null ? originalJson : "");
                    result.put("signature", signature != null ? signature : "");

                    UnityPlayer.UnitySendMessage(
                            unityGameObject,
                            "OnPurchaseResult",
                            result.toString()
                    );
                } catch (Exception e) {
                    Log.e(TAG, "Failed to build success payload for OnPurchaseResult: " + e.getMessage());
                }
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.d(TAG, "User canceled the purchase");

            // Send cancellation result + meta
            try {
                // Same seven keys as the success payload, so Unity can parse every result with one
                // shape.
                JSONObject result = new JSONObject();
                result.put("productId", "");
                result.put("orderId", "");
                result.put("purchaseToken", "");
                result.put("responseCode", responseCode);
                result.put("message", "User canceled the purchase");
                result.put("originalJson", "");
                result.put("signature", "");

                UnityPlayer.UnitySendMessage(
                        unityGameObject,
                        "OnPurchaseResult",
                        result.toString()
                );
            } catch (Exception e) {
                Log.e(TAG, "Failed to build cancellation payload for OnPurchaseResult: " + e.getMessage());
            }
        } else {
            Log.w(TAG, "Purchase failed. ResponseCode=" + responseCode + " Message=" + debugMessage);

            // Send failure result + meta
            try {
                JSONObject result = new JSONObject();
                result.put("productId", "");
                result.put("orderId", "");
                result.put("purchaseToken", "");
                result.put("responseCode", responseCode);
                result.put("message", debugMessage != null ? debugMessage : "");
                result.put("originalJson", "");
                result.put("signature", "");

                UnityPlayer.UnitySendMessage(
                        unityGameObject,
                        "OnPurchaseResult",
                        result.toString()
                );
            } catch (Exception e) {
                Log.e(TAG, "Failed to build failure payload for OnPurchaseResult: " + e.getMessage());
            }
        }
    }

    private void handlePurchase(Purchase purchase) {
        // Handle successful purchase
        Log.d(TAG, "Purchase successful: " + purchase.getOrderId());
        
        // Acknowledge the purchase if it hasn't been acknowledged yet
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            final AcknowledgePurchaseParams params =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            // The outcome is only logged; a failed acknowledge is not retried here, and Unity
            // already received the success payload.
            _billingClient.acknowledgePurchase(params, acknowledgePurchaseResult -> {
                if (acknowledgePurchaseResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Purchase acknowledged successfully");
                } else {
                    Log.e(TAG, "Failed to acknowledge purchase: " + acknowledgePurchaseResult.getDebugMessage());
                }
            });
        }
    }
    
    public static String getStorefrontCountry() {
        if (_countryCode != null && _countryCode != "") {
            // Turns the two-letter code from the billing config into a three-letter one, e.g. "DE"
            // becomes "DEU"; getISO3Country throws if the region has no three-letter code.
            Locale locale = new Locale("", _countryCode);
            return locale.getISO3Country();
        } else
            return "";
    }
}
