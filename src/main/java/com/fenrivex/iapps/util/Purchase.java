package com.fenrivex.iapps.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service's purchase data describes it.
 */
public class Purchase {

    private final String mOriginalJson;
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mToken;

    Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        mOriginalJson = jsonPurchaseInfo;
        mSku = json.getString("productId");
        mDeveloperPayload = json.optString("developerPayload");
        mToken = json.optString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    /** What consuming the purchase hands to the billing service. */
    String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "Purchase: " + mOriginalJson;
    }
}
