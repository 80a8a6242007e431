/*
 * Stand-in for Google Play's in-app billing service, API version 3 (the Play Store is not rebuilt
 * here). It answers unpaid: nothing is ever owned, and its payment screen takes no payment, so a
 * purchase comes back canceled from whoever plays the user. Its catalogue starts empty and is
 * filled through addProduct by whoever plays the store's console.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PlayStoreBillingService extends IInAppBillingService.Stub {

    static final int RESULT_OK = 0;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    /** The action of the payment screen that a buy intent opens. */
    public static final String ACTION_PAYMENT = "com.android.vending.billing.PURCHASE";

    private final Context mContext;
    private final Map<String, JSONObject> mCatalogue = new HashMap<String, JSONObject>();

    public PlayStoreBillingService(Context context) {
        mContext = context;
    }

    /**
     * Lists a product; type is "inapp" or "subs".
     */
    public void addProduct(String id, String type, String title, String description, String price, String currency) {
        try {
            mCatalogue.put(id, new JSONObject().put("productId", id).put("type", type).put("title", title)
                    .put("description", description).put("price", price).put("price_currency_code", currency));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private JSONObject find(String id, String type) {
        JSONObject product = mCatalogue.get(id);
        return product != null && product.optString("type").equals(type) ? product : null;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && ("inapp".equals(type) || "subs".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        // The details contain only the fields added by addProduct, so they lack fields that Google
        // Play sends, such as price_amount_micros.
        ArrayList<String> details = new ArrayList<String>();
        for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject product = find(id, type);
            if (product != null) {
                details.add(product.toString());
            }
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (find(sku, type) == null) {
            return response(RESULT_ITEM_UNAVAILABLE);
        }
        Intent payment = new Intent(ACTION_PAYMENT).setPackage("com.android.vending")
                .putExtra("sku", sku).putExtra("type", type).putExtra("developerPayload", developerPayload);
        Bundle bundle = response(RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, payment, PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return RESULT_ITEM_NOT_OWNED;
    }
}
