// Stand-in for the Play Store's billing service, which the real billing library binds to on a
// phone. It is not rebuilt: this Binder answers the library's calls from a catalog that its host
// gives it, registered under Robolectric for the intent that the library looks for. It answers
// unpaid: nobody owns anything, and the buy flow that it opens ends with no purchase. Only a test's
// own call to purchase(...) or endBuyFlow(...) finishes a buy flow.
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.icu.text.NumberFormat;
import android.icu.util.Currency;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayBillingService extends Binder {
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    private static final String CONFIG_CALLBACK = "com.android.vending.billing.IInAppBillingGetBillingConfigCallback";
    private static final int OK = 0;
    private static final int ITEM_NOT_OWNED = 8;
    private static final ComponentName COMPONENT =
            new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");

    private final Application app;
    private final String country;
    private final Currency currency;
    /**
     * Purchases are signed with a key pair generated for each instance. Google Play signs purchase
     * data with the app's own licensing key, so the public key built into the app never verifies
     * these signatures.
     */
    private final KeyPair signingKey;
    private final Map<String, JSONObject> catalog = new LinkedHashMap<>();
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private int orders = 0;

    private PlayBillingService(Application app, String country, String currencyCode) throws Exception {
        this.app = app;
        this.country = country;
        this.currency = Currency.getInstance(currencyCode);
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        this.signingKey = rsa.generateKeyPair();
    }

    /** Makes the service resolvable and bindable for the billing library, as the Play Store is. */
    public static PlayBillingService register(Application app, String country, String currencyCode) throws Exception {
        PlayBillingService service = new PlayBillingService(app, country, currencyCode);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(COMPONENT);
        shadowOf(app.getPackageManager()).addIntentFilterForService(COMPONENT,
                new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        shadowOf(app).setComponentNameAndServiceForBindService(COMPONENT, service);
        return service;
    }

    /** The service goes away, as when the Play Store is updated or killed. */
    public void disconnect() {
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            connection.onServiceDisconnected(COMPONENT);
        }
    }

    private JSONObject price(long micros) throws JSONException {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(currency);
        return new JSONObject().put("priceAmountMicros", micros).put("priceCurrencyCode", currency.getCurrencyCode())
                .put("formattedPrice", format.format(micros / 1e6));
    }

    /** Adds an offer of a subscription: one pricing phase a month for each price, the last recurring. */
    public synchronized void addSubscription(String productId, String basePlanId, String offerId, long... monthlyMicros) throws JSONException {
        JSONObject product = catalog.computeIfAbsent(productId, id -> newProduct(id, "subs"));
        JSONArray phases = new JSONArray();
        for (int i = 0; i < monthlyMicros.length; i++) {
            boolean last = i == monthlyMicros.length - 1;
            phases.put(price(monthlyMicros[i]).put("billingPeriod", "P1M")
                    .put("recurrenceMode", last ? 1 : 2).put("billingCycleCount", last ? 0 : 1));
        }
        String token = Base64.encodeToString((productId + "/" + basePlanId + "/" + offerId).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        JSONObject offer = new JSONObject().put("basePlanId", basePlanId).put("offerIdToken", token)
                .put("offerTags", new JSONArray()).put("pricingPhases", phases);
        if (offerId != null) {
            offer.put("offerId", offerId);
        }
        if (!product.has("subscriptionOfferDetails")) {
            product.put("subscriptionOfferDetails", new JSONArray());
        }
        product.getJSONArray("subscriptionOfferDetails").put(offer);
    }

    public synchronized void addInApp(String productId, long micros) throws JSONException {
        catalog.put(productId, newProduct(productId, "inapp").put("oneTimePurchaseOfferDetails", price(micros)));
    }

    private static JSONObject newProduct(String id, String type) {
        try {
            return new JSONObject().put("productId", id).put("type", type).put("title", id).put("name", id).put("description", id);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A test's own call: the user bought the product; it is owned from now on. */
    public JSONObject purchase(String productId) throws Exception {
        JSONObject purchase;
        String signature;
        synchronized (this) {
            JSONObject product = catalog.get(productId);
            // purchaseState is fixed at 0 here, so the pending purchases that Google Play can
            // report never arise.
            purchase = new JSONObject().put("orderId", "GPA.0000-" + (++orders)).put("packageName", app.getPackageName())
                    .put("productIds", new JSONArray().put(productId)).put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseToken", UUID.randomUUID().toString()).put("purchaseState", 0)
                    .put("acknowledged", false).put("autoRenewing", "subs".equals(product.getString("type")));
            owned.put(purchase.getString("purchaseToken"), purchase);
            signature = sign(purchase.toString());
        }
        sendPurchasesUpdated(OK, List.of(purchase.toString()), List.of(signature));
        return purchase;
    }

    /** A test's own call: the buy flow ended with this response code and no purchase. */
    public void endBuyFlow(int responseCode) {
        sendPurchasesUpdated(responseCode, List.of(), List.of());
    }

    private void sendPurchasesUpdated(int code, List<String> data, List<String> signatures) {
        Intent intent = new Intent("com.android.vending.billing.LOCAL_BROADCAST_PURCHASES_UPDATED").setPackage(app.getPackageName());
        intent.putExtra("RESPONSE_CODE", code);
        intent.putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(data));
        intent.putStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(signatures));
        app.sendBroadcast(intent);
    }

    private String sign(String data) throws Exception {
        Signature rsa = Signature.getInstance("SHA1withRSA");
        rsa.initSign(signingKey.getPrivate());
        rsa.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(rsa.sign(), Base64.NO_WRAP);
    }

    private static Bundle readBundle(Parcel data) {
        return data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
    }

    private static void writeBundle(Parcel reply, Bundle bundle) {
        reply.writeNoException();
        reply.writeInt(1);
        bundle.writeToParcel(reply, 0);
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1 && code != 8 && code != 11 && code != 12 && code != 901 && code != 902 && code != 1301) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        data.readInt(); // api
        data.readString(); // package name
        try {
            switch (code) {
                case 1 -> {
                    data.readString(); // type
                    reply.writeNoException();
                    // Every product type is answered as supported here; the real store can answer
                    // that billing is unavailable.
                    reply.writeInt(OK);
                }
                case 901 -> {
                    String type = data.readString();
                    ArrayList<String> details = new ArrayList<>();
                    for (String id : readBundle(data).getStringArrayList("ITEM_ID_LIST")) {
                        JSONObject product = catalog.get(id);
                        if (product != null && product.getString("type").equals(type)) {
                            details.add(product.toString());
                        }
                    }
                    Bundle bundle = response(OK);
                    bundle.putStringArrayList("DETAILS_LIST", details);
                    writeBundle(reply, bundle);
                }
                case 11 -> {
                    String type = data.readString();
                    // All owned purchases of the type come back in one reply with no continuation
                    // token, where the real service can split them across pages.
                    ArrayList<String> items = new ArrayList<>(), purchases = new ArrayList<>(), signatures = new ArrayList<>();
                    for (JSONObject purchase : owned.values()) {
                        String productId = purchase.getJSONArray("productIds").getString(0);
                        if (catalog.get(productId).getString("type").equals(type)) {
                            items.add(productId);
                            purchases.add(purchase.toString());
                            signatures.add(sign(purchase.toString()));
                        }
                    }
                    Bundle bundle = response(OK);
                    bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
                    bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
                    bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                    writeBundle(reply, bundle);
                }
                case 8 -> {
                    Intent buy = new Intent("com.android.vending.billing.PURCHASE").setPackage(COMPONENT.getPackageName())
                            .putExtra("productId", data.readString()).putExtra("type", data.readString());
                    Bundle bundle = response(OK);
                    bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, orders, buy, PendingIntent.FLAG_IMMUTABLE));
                    writeBundle(reply, bundle);
                }
                case 902, 12 -> {
                    String token = data.readString();
                    JSONObject purchase = owned.get(token);
                    if (purchase != null && code == 902) {
                        purchase.put("acknowledged", true);
                    } else if (purchase != null) {
                        owned.remove(token);
                    }
                    writeBundle(reply, response(purchase != null ? OK : ITEM_NOT_OWNED));
                }
                default -> {
                    readBundle(data);
                    IBinder callback = data.readStrongBinder();
                    reply.writeNoException();
                    Bundle config = response(OK);
                    config.putString("DEBUG_MESSAGE", "");
                    config.putString("BILLING_CONFIG", new JSONObject().put("countryCode", country).toString());
                    Parcel answer = Parcel.obtain();
                    answer.writeInterfaceToken(CONFIG_CALLBACK);
                    answer.writeInt(1);
                    config.writeToParcel(answer, 0);
                    callback.transact(1, answer, null, IBinder.FLAG_ONEWAY);
                    answer.recycle();
                }
            }
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return true;
    }
}
