/*
 * Checks the second billing bridge, which reads one subscription's offers and the storefront
 * country on init. It then answers price lookups and buy requests from that cached state, and
 * forwards purchase results to Unity as JSON. Its singleton and country code are static, so setUp
 * resets both before each test, and init waits until the country and a price have both loaded.
 * Purchase messages are read one at a time from a log that is cleared after each read.
 */
package com.taltatia.purchasing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.vending.billing.PlayBillingService;
import com.taltatia.mortar.GooglePlayBilling;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GoogleBillingBridgeTest {

    private Activity activity;
    private PlayBillingService store;

    @Before
    public void setUp() throws Exception {
        // One bridge lives per game process, in static fields.
        for (String name : new String[]{"_instance", "_countryCode"}) {
            Field field = GoogleBillingBridge.class.getDeclaredField(name);
            field.setAccessible(true);
            // The instance goes back to null and the country code to "", which is the value the
            // waits treat as not yet loaded.
            field.set(null, name.equals("_instance") ? null : "");
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Cleared after the Activity is built, so purchaseResult can expect its message at index
        // 0.
        ShadowLog.clear();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Polls for up to about 1000 rounds, then asserts, so a timeout fails the test instead of
        // passing silently.
        assertTrue(condition.getAsBoolean());
    }

    private void init() throws Exception {
        store = PlayBillingService.register(RuntimeEnvironment.getApplication(), "DE", "EUR");
        // Only the subscription is registered, because init here is given just "vip".
        store.addSubscription("vip", "monthly", null, 4_990_000);
        store.addSubscription("vip", "monthly", "intro", 990_000, 4_990_000);
        assertTrue(GoogleBillingBridge.init(activity, "vip"));
        await(() -> !GoogleBillingBridge.getStorefrontCountry().isEmpty()
                && !GoogleBillingBridge.getProductPriceInfo("vip", "", "").isEmpty());
    }

    private JSONObject purchaseResult() throws Exception {
        await(() -> !ShadowLog.getLogsForTag(UnityPlayer.TAG).isEmpty());
        String message = ShadowLog.getLogsForTag(UnityPlayer.TAG).get(0).msg;
        assertTrue(message, message.startsWith("TaltatiaPlusSystem.OnPurchaseResult: "));
        ShadowLog.clear();
        return new JSONObject(message.substring("TaltatiaPlusSystem.OnPurchaseResult: ".length()));
    }

    @Test
    public void initReadsTheSubscriptionAndTheStorefront() throws Exception {
        init();
        // The storefront registered as "DE" is reported in three-letter form as "DEU".
        assertEquals("DEU", GoogleBillingBridge.getStorefrontCountry());
    }

    @Test
    public void priceInfoOfTheMatchingOffersFirstPhase() throws Exception {
        // Before init there are no details, so the lookup gives "".
        assertEquals("", GoogleBillingBridge.getProductPriceInfo("vip", "monthly", "intro"));
        init();
        String intro = "{\"currencyCode\":\"EUR\",\"formattedPrice\":\"" + GooglePlayBilling.FormatPrice("EUR", 0.99f)
                + "\",\"priceAmountMicros\":990000}";
        // The intro offer's first phase is the 990000-micro one, so its price is reported rather
        // than the later 4_990_000 phase.
        assertEquals(intro, GoogleBillingBridge.getProductPriceInfo("vip", "monthly", "intro"));
        // An empty plan matches any plan, and the intro offer is still found by its id.
        assertEquals(intro, GoogleBillingBridge.getProductPriceInfo("vip", "", "intro"));
        // An unknown plan or product gives "" instead of falling back to another offer.
        assertEquals("", GoogleBillingBridge.getProductPriceInfo("vip", "yearly", "intro"));
        assertEquals("", GoogleBillingBridge.getProductPriceInfo("gold", "monthly", ""));
    }

    @Test
    public void withoutTheStoreNothingIsQueried() throws Exception {
        // Without a registered store the bridge never gets product details, so buying returns the
        // details-unavailable code both before and after init.
        assertEquals(GoogleBillingBridge.BUY_RESULT_PRODUCT_DETAILS_UNAVAILABLE, GoogleBillingBridge.buyProduct("vip", "monthly", ""));
        assertTrue(GoogleBillingBridge.init(activity, "vip"));
        shadowOf(Looper.getMainLooper()).idle();
        // Gives the background work time to fail, so the empty values below come from a finished
        // attempt.
        Thread.sleep(200);
        assertEquals("", GoogleBillingBridge.getStorefrontCountry());
        assertEquals("", GoogleBillingBridge.getProductPriceInfo("vip", "", ""));
        assertEquals(GoogleBillingBridge.BUY_RESULT_PRODUCT_DETAILS_UNAVAILABLE, GoogleBillingBridge.buyProduct("vip", "monthly", ""));
    }

    @Test
    public void buyStartsTheFlowForAnOfferTheStoreHas() throws Exception {
        init();
        assertEquals(GoogleBillingBridge.BUY_RESULT_OK, GoogleBillingBridge.buyProduct("vip", "monthly", "intro"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.android.billingclient.api.ProxyBillingActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // When details are loaded but the plan or product is not among them, a different code is
        // returned than when details are missing, and nothing is started.
        assertEquals(GoogleBillingBridge.BUY_RESULT_PRODUCT_NOT_AVAILABLE, GoogleBillingBridge.buyProduct("vip", "yearly", ""));
        assertEquals(GoogleBillingBridge.BUY_RESULT_PRODUCT_NOT_AVAILABLE, GoogleBillingBridge.buyProduct("gold", "monthly", ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void purchaseResultsReachUnityAndPurchasesAreAcknowledged() throws Exception {
        init();
        JSONObject purchase = store.purchase("vip");
        // Captured before the bridge acknowledges the purchase, since acknowledging changes this
        // same JSON object.
        String originalJson = purchase.toString();
        JSONObject result = purchaseResult();
        assertEquals(List.of("vip", purchase.getString("orderId"), purchase.getString("purchaseToken"), 0, originalJson),
                List.of(result.getString("productId"), result.getString("orderId"), result.getString("purchaseToken"),
                        result.getInt("responseCode"), result.getString("originalJson")));
        // The signature's content is not checked, only that one is passed on.
        assertTrue(result.getString("signature").length() > 0);
        // Waits until the store marks the purchase acknowledged, which the bridge does on its own
        // after reporting it.
        await(() -> purchase.optBoolean("acknowledged"));

        // A buy flow ending with response code 1 is reported with the store's cancel message and
        // an empty product id.
        store.endBuyFlow(1);
        result = purchaseResult();
        assertEquals(List.of(1, "User canceled the purchase", ""), List.of(result.getInt("responseCode"), result.getString("message"), result.getString("productId")));

        // Code 6 reaches Unity with empty token and JSON fields, because no purchase exists.
        store.endBuyFlow(6);
        result = purchaseResult();
        assertEquals(List.of(6, "", ""), List.of(result.getInt("responseCode"), result.getString("purchaseToken"), result.getString("originalJson")));
    }
}
