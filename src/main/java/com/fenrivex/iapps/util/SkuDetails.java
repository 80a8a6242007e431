/*
 * Parses one entry of the billing service's details list from JSON. A missing productId throws
 * JSONException, while price, title, description and currency code fall back when absent.
 */
package com.fenrivex.iapps.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the billing service lists them.
 */
public class SkuDetails {

    private final String mSku;
    private final String mPrice;
    private final String mTitle;
    private final String mDescription;
    private final String mCurrencyCode;

    SkuDetails(String json) throws JSONException {
        JSONObject details = new JSONObject(json);
        mSku = details.getString("productId");
        // optString returns an empty string for a missing key, so only the product id can make
        // parsing fail.
        mPrice = details.optString("price");
        mTitle = details.optString("title");
        mDescription = details.optString("description");
        mCurrencyCode = details.optString("price_currency_code");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }
}
