/*
 * Checks the static Unity billing bridge against a Play Billing service registered inside the test
 * process. Each test first resets every static object field of the bridge and clears the log, so
 * no connection or product list carries over. A test then calls the bridge and reads Unity's
 * replies, which arrive asynchronously. Replies are consumed in arrival order through next, which
 * idles the main looper and checks the method name before returning the payload. The helpers chain
 * connect, then queryProducts or queryPurchases, which follows the order the bridge needs:
 * SetActivity, Initialize, Connect, and a product query before any launch.
 */
package com.taltatia.mortar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingService;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingTest {

    private Activity activity;
    private PlayBillingService store;
    /**
     * Count of Unity messages already consumed by next; it starts at zero because each test begins
     * with a cleared log.
     */
    private int seen = 0;

    @Before
    public void resetBridge() throws Exception {
        // The bridge keeps its state in static fields, as it lives once per game process.
        for (Field field : GooglePlayBilling.class.getDeclaredFields()) {
            // Only static, non-final object fields can be set to null; primitive statics keep
            // their values across tests.
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                    && !field.getType().isPrimitive()) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        // Clears the log before the Activity is built, so the first message next reads belongs to
        // this test.
        ShadowLog.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    static List<String> unity() {
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /** Waits for Unity's next message, which the billing library's threads deliver; idles the main looper meanwhile. */
    String next(String method) throws InterruptedException {
        // Polls for about 1000 rounds of idle plus a 5 ms sleep, returning as soon as a message
        // past the cursor exists.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> messages = unity();
            if (messages.size() > seen) {
                // Advancing seen here makes every message consumed exactly once, in the order
                // Unity received it.
                String message = messages.get(seen++);
                String prefix = "taltatiaPlusSystem." + method + ": ";
                // A message for another method fails the test and shows the message text, which
                // catches replies that arrive out of the expected order.
                assertTrue(message, message.startsWith(prefix));
                return message.substring(prefix.length());
            }
            Thread.sleep(5);
        }
        throw new AssertionError("Unity received no " + method);
    }

    private void connect() throws Exception {
        // The country and currency passed here set the store's storefront; prices are in micros,
        // so 990_000 is 0.99 EUR.
        store = PlayBillingService.register(RuntimeEnvironment.getApplication(), "DE", "EUR");
        store.addSubscription("vip", "monthly", null, 4_990_000);
        store.addSubscription("vip", "monthly", "intro", 990_000, 4_990_000);
        store.addInApp("coins", 1_990_000);
        store.addInApp("skin", 2_990_000);
        GooglePlayBilling.SetActivity(activity);
        assertTrue(GooglePlayBilling.Initialize());
        assertEquals("true", next("OnInit"));
        assertTrue(GooglePlayBilling.Connect());
        // Connect returns true once the request is sent; the connection result itself is this
        // OnConnect payload.
        assertEquals("true", next("OnConnect"));
    }

    private JSONObject queryProducts() throws Exception {
        assertTrue(GooglePlayBilling.QueryProducts("vip", "subs", "coins", "skin"));
        return new JSONObject(next("OnQueryProducts"));
    }

    private JSONArray queryPurchases() throws Exception {
        assertTrue(GooglePlayBilling.QueryPurchases("subs"));
        // A result of 0 is what the test accepts as success; the list of purchases is returned for
        // further checks.
        JSONObject result = new JSONObject(next("OnQueryPurchases"));
        assertEquals(0, result.getInt("result"));
        return result.getJSONArray("purchases");
    }

    private void assertBuyFlowStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        // Buying is shown to have started when the billing library's proxy Activity is the next
        // one launched from the test Activity.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.billingclient.api.ProxyBillingActivity", started.getComponent().getClassName());
    }

    @Test
    public void initializeWithActivityReportsTrue() {
        assertTrue(GooglePlayBilling.SetActivity(activity));
        assertTrue(GooglePlayBilling.Initialize());
        assertTrue(GooglePlayBilling.IsInitialized());
        // Initialize replies during the call, so the message is already logged without idling the
        // looper.
        assertEquals(List.of("taltatiaPlusSystem.OnInit: true"), unity());
    }

    @Test
    public void initializeWithoutActivityReportsFalse() {
        // Without SetActivity, Initialize fails and still reports false to Unity.
        assertFalse(GooglePlayBilling.Initialize());
        assertFalse(GooglePlayBilling.IsInitialized());
        assertEquals(List.of("taltatiaPlusSystem.OnInit: false"), unity());
    }

    @Test
    public void connectsAndReportsTheServiceGoingAway() throws Exception {
        connect();
        assertTrue(GooglePlayBilling.IsConnected());
        store.disconnect();
        // Dropping the connection from the store side yields an OnDisconnect message with an empty
        // payload, and the bridge then reports itself as not connected.
        assertEquals("", next("OnDisconnect"));
        assertFalse(GooglePlayBilling.IsConnected());
    }

    @Test
    public void connectWithoutTheServiceReportsFalse() throws Exception {
        GooglePlayBilling.SetActivity(activity);
        GooglePlayBilling.Initialize();
        next("OnInit");
        // No store is registered here, so the request is sent but the connection fails and is
        // reported as "false".
        assertTrue(GooglePlayBilling.Connect());
        assertEquals("false", next("OnConnect"));
        assertFalse(GooglePlayBilling.IsConnected());
    }

    @Test
    public void queryProductsSendsSubscriptionOffersThenInAppProducts() throws Exception {
        connect();
        assertFalse(GooglePlayBilling.HasQueriedProducts());
        JSONObject result = queryProducts();
        assertTrue(result.getBoolean("success"));
        JSONArray products = result.getJSONArray("products");
        // Three products come back, with the subscription first and then the two in-app items in
        // the order they were queried.
        assertEquals(3, products.length());
        JSONObject vip = products.getJSONObject(0);
        assertEquals("vip", vip.getString("id"));
        // The vip offers keep the store's order: the base plan is at index 0 and the intro offer
        // at index 1.
        JSONObject intro = vip.getJSONArray("offers").getJSONObject(1);
        assertEquals("monthly", intro.getString("plan"));
        assertEquals("intro", intro.getString("id"));
        // The expected price string comes from FormatPrice itself, so the check does not depend on
        // the test machine's locale.
        assertEquals(GooglePlayBilling.FormatPrice("EUR", 0.99f), intro.getString("price"));
        assertEquals("EUR", intro.getString("currency"));
        assertEquals(0.99, intro.getDouble("amount"), 1e-6);
        // The base plan has no offer id, so its entry carries no id key at all rather than an
        // empty one.
        assertFalse(vip.getJSONArray("offers").getJSONObject(0).has("id"));
        assertEquals("coins", products.getJSONObject(1).getString("id"));
        assertEquals(1.99, products.getJSONObject(1).getDouble("amount"), 1e-6);
        assertEquals(List.of("skin", "EUR"), List.of(products.getJSONObject(2).getString("id"), products.getJSONObject(2).getString("currency")));
        assertTrue(GooglePlayBilling.HasQueriedProducts());
    }

    @Test
    public void launchesTheBuyFlowForAKnownOffer() throws Exception {
        connect();
        // Before any product query, the bridge has no details to launch from and returns -4
        // without starting an Activity.
        assertEquals(-4, GooglePlayBilling.LaunchBillingByProductIdAndOfferId("vip", "monthly", "intro"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        String token = queryProducts().getJSONArray("products").getJSONObject(0).getJSONArray("offers").getJSONObject(1).getString("token");
        assertEquals(0, GooglePlayBilling.LaunchBillingByProductIdAndOfferId("vip", "monthly", "intro"));
        assertEquals("true", next("OnLaunchBilling"));
        assertBuyFlowStarted();
        assertEquals(0, GooglePlayBilling.LaunchBillingByProductIdAndOfferToken("vip", token));
        assertEquals("true", next("OnLaunchBilling"));
        assertBuyFlowStarted();

        // Unknown plans, tokens and products also give -4, and nothing is started.
        assertEquals(-4, GooglePlayBilling.LaunchBillingByProductIdAndOfferId("vip", "yearly", "intro"));
        assertEquals(-4, GooglePlayBilling.LaunchBillingByProductIdAndOfferToken("vip", "unknown"));
        assertEquals(-4, GooglePlayBilling.LaunchBillingByProductIdAndOfferId("gold", "monthly", ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void launchesTheBuyFlowForAnInAppProduct() throws Exception {
        connect();
        queryProducts();
        // An in-app product needs no plan or offer, only an id that was queried.
        assertEquals(0, GooglePlayBilling.LaunchBillingIAP("coins"));
        assertEquals("true", next("OnLaunchBilling"));
        assertBuyFlowStarted();
        // "gems" was never queried, so it gives -4.
        assertEquals(-4, GooglePlayBilling.LaunchBillingIAP("gems"));
    }

    @Test
    public void purchasesAreUpdatedQueriedAcknowledgedAndConsumed() throws Exception {
        connect();
        assertEquals(0, queryPurchases().length());

        // store.purchase plays a completed buy and returns the purchase JSON; the bridge then
        // reports it to Unity as an update with acknowledged=false.
        String vip = store.purchase("vip").getString("purchaseToken");
        JSONObject updated = new JSONObject(next("OnUpdatePurchases"));
        assertEquals(0, updated.getInt("result"));
        assertEquals("[{\"acknowledged\":false,\"token\":\"" + vip + "\",\"product_id\":\"vip\"}]", updated.getJSONArray("purchases").toString());
        String coins = store.purchase("coins").getString("purchaseToken");
        // The second update lists both purchases, the earlier vip and the new coins.
        assertEquals(2, new JSONObject(next("OnUpdatePurchases")).getJSONArray("purchases").length());

        JSONArray owned = queryPurchases();
        // In the query, type 0 marks the subscription and type 1 the in-app item, in purchase
        // order.
        assertEquals(List.of("vip", 0, "coins", 1), List.of(owned.getJSONObject(0).getString("product_id"), owned.getJSONObject(0).getInt("type"),
                owned.getJSONObject(1).getString("product_id"), owned.getJSONObject(1).getInt("type")));

        assertTrue(GooglePlayBilling.Acknowledge(vip));
        assertEquals("{\"success\":true}", next("OnAcknowledge"));
        assertTrue(queryPurchases().getJSONObject(0).getBoolean("acknowledged"));
        // Acknowledge returns true for an unknown token too, and the failure only shows in the
        // reply.
        assertTrue(GooglePlayBilling.Acknowledge("unknown"));
        assertEquals("{\"success\":false}", next("OnAcknowledge"));

        assertTrue(GooglePlayBilling.Consume(coins));
        // The vip purchase is consumed through the test-only entry point, which sends no reply
        // that next would need to read.
        GooglePlayBilling.testConsumePurchase(vip);
        int left = queryPurchases().length();
        // Consumption finishes on the billing threads without a message to wait for, so the query
        // is repeated up to 50 more times until no purchases are left.
        for (int i = 0; i < 50 && left > 0; i++) {
            left = queryPurchases().length();
        }
        assertEquals(0, left);
    }

    @Test
    public void formatsPricesInTheGivenCurrency() {
        // The expected text is built with ICU's currency formatter in the default locale, so 4.99
        // EUR is compared in whatever form that locale gives.
        android.icu.text.NumberFormat euro = android.icu.text.NumberFormat.getCurrencyInstance();
        euro.setCurrency(android.icu.util.Currency.getInstance("EUR"));
        assertEquals(euro.format(4.99f), GooglePlayBilling.FormatPrice("EUR", 4.99f));
        assertTrue(GooglePlayBilling.FormatPrice("EUR", 4.99f).contains("€"));
    }
}
