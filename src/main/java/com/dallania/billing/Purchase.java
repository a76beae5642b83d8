/*
 * Holds one purchase record of a given item type, filled in from a JSON string by parseJson.
 * Missing keys yield empty strings, zero or false rather than exceptions; only malformed JSON
 * throws JSONException.
 */
package com.dallania.billing;

import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase {
    public String itemType;
    public String orderId;
    public String packageName;
    public String productId;
    public long purchaseTime;
    public int purchaseState;
    public String developerPayload;
    public String purchaseToken;
    public boolean autoRenewing;

    public Purchase(String itemType) {
        this.itemType = itemType;
    }

    public final void parseJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        orderId = object.optString("orderId");
        packageName = object.optString("packageName");
        productId = object.optString("productId");
        purchaseTime = object.optLong("purchaseTime");
        purchaseState = object.optInt("purchaseState");
        developerPayload = object.optString("developerPayload");
        // The token is read from "token", falling back to "purchaseToken" when that key is absent.
        purchaseToken = object.optString("token", object.optString("purchaseToken"));
        autoRenewing = object.optBoolean("autoRenewing");
        autoRenewing = object.optBoolean("autoRenewing");
    }
}
