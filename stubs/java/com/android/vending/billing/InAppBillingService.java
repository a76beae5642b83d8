/*
 * Stand-in for the Play Store's in-app billing service (not Google's service), bound through the
 * intent BillingConnection uses. Nothing is ever paid here: no purchase is owned unless a test puts
 * one in with holdPurchaseForTest, the buy intent ends as cancelled by the user (BuyActivity), and
 * product details are made from the asked ids. Purchase data is signed with this stand-in's own
 * key pair, as the Play Store signs with a developer key, so the app's key never verifies it.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class InAppBillingService extends Service {
    /** Purchase token to {product id, developer payload} of each held purchase. */
    private static final Map<String, String[]> held = new LinkedHashMap<>();
    private static KeyPair keyPair;

    /**
     * Test-only: makes the stand-in hold an unconsumed purchase of productId.
     * @return the purchase token
     */
    public static synchronized String holdPurchaseForTest(String productId, String developerPayload) {
        String token = UUID.randomUUID().toString();
        held.put(token, new String[]{productId, developerPayload});
        return token;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            // Every asked id gets details with the same fixed price of 0.99 USD whatever the id or
            // type, while the Play Store returns details only for products it knows, at their own
            // prices.
            for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                details.add(json("productId", id, "type", type, "price", "$0.99", "price_amount_micros", 990000L,
                        "price_currency_code", "USD", "title", id, "description", "In-app product " + id));
            }
            Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", 0);
            reply.putStringArrayList("DETAILS_LIST", details);
            return reply;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Intent buy = new Intent(InAppBillingService.this, BuyActivity.class).putExtra("productId", sku);
            Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", 0);
            reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, buy,
                    PendingIntent.FLAG_IMMUTABLE));
            return reply;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> items = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            synchronized (InAppBillingService.class) {
                for (Map.Entry<String, String[]> purchase : held.entrySet()) {
                    String json = json("orderId", "GPA.standin-" + purchase.getKey(), "packageName", packageName,
                            "productId", purchase.getValue()[0], "purchaseTime", System.currentTimeMillis(),
                            "purchaseState", 0, "developerPayload", purchase.getValue()[1],
                            "purchaseToken", purchase.getKey());
                    items.add(purchase.getValue()[0]);
                    data.add(json);
                    signatures.add(sign(json));
                }
            }
            Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", 0);
            reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return reply;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (InAppBillingService.class) {
                // 8: BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED
                return held.remove(purchaseToken) != null ? 0 : 8;
            }
        }
    };

    private static String json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object.toString();
    }

    private static synchronized String sign(String data) {
        try {
            if (keyPair == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                keyPair = generator.generateKeyPair();
            }
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(keyPair.getPrivate());
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
