/*
 * Binds the store's billing service through an intent aimed at its package, then runs setup,
 * inventory queries, consumption and purchases against the bound interface. Other calls need
 * startSetup to have succeeded first, because they read mService, which setup sets and which
 * unbind or a disconnect clears. Queries and consumption copy mService, run on a new thread and
 * post their result to the main looper through mUiHandler. The purchase flow instead stores its
 * request code and listener, which handleActivityResult matches and clears. Purchase data from
 * queries and from a buy result both pass through verify before a Purchase is built.
 */
package com.fenrivex.iapps.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service, API version 3. Queries and consumption run off
 * the UI thread; every listener is called on the UI thread. A purchase whose signature does not
 * verify against the app's public key is never reported as owned or bought, and with an empty key
 * none verifies.
 */
public class IabHelper {

    /**
     * These are the service response codes the code compares against. Only 0 counts as success,
     * and 3 is also used locally when binding fails or the binder yields no interface.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // IabHelper's own error codes
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * These item type strings are passed to the service. Queries run over both types, while each
     * public launch method picks one.
     */
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String ITEM_TYPE_SUBS = "subs";

    /**
     * This version is passed to every service call. Setup fails unless isBillingSupported accepts
     * it for in-app items.
     */
    private static final int API_VERSION = 3;
    /**
     * This key holds the response code in both the bundles and the result intent. Bundle.getInt
     * gives 0, which is OK, when the key is absent.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String TAG = "fenrivex::IabHelper.java";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The results list is parallel to purchases: entry i is the outcome of consuming purchase i.
     */
    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Posts query and consume results to the main looper, whatever thread started the operation.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;

    /**
     * Set only once the service connects. It is null before setup, after unbind and after a
     * disconnect, and every operation reads it.
     */
    private IInAppBillingService mService = null;
    /**
     * Kept so that unbind releases the same connection that bindService used.
     */
    private ServiceConnection mServiceConn = null;

    // The purchase flow waiting for its activity result
    private int mRequestCode;
    /**
     * Non-null only while a purchase flow waits for its result. handleActivityResult clears it
     * before reporting, so each flow reports once.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener = null;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Binds the billing service and checks that it supports API version 3. It may run again after
     * a failure, which leaves nothing bound.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        // The connection's callbacks finish setup, so the listener hears nothing until the service
        // connects, unless binding fails at once.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // A disconnect leaves the binding in place, so the system may reconnect later,
                // which runs onServiceConnected and calls the listener again.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // asInterface wraps the binder. A null result is reported as billing unavailable.
                mService = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                if (mService == null) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
                } else {
                    try {
                        // Only in-app support at API_VERSION is checked. Any non-zero code fails
                        // setup and becomes the result's response.
                        int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 is not supported.");
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                    }
                }
                // Unbinding on failure leaves both fields null, so startSetup can run again
                // without a stale binding.
                if (result.isFailure()) {
                    unbind();
                }
                listener.onIabSetupFinished(result);
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // bindService returning false means nothing is bound. The connection is then dropped and
        // the listener is told at once, on the calling thread.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds only when a connection exists, then clears both fields, so repeated calls unbind at
     * most once.
     */
    private void unbind() {
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
    }

    /**
     * Unbinds the service. Operations already running still report to their listeners.
     */
    public void dispose() {
        logDebug("Disposing.");
        unbind();
        // With the listener cleared, a later handleActivityResult returns false for a purchase
        // still pending.
        mPurchaseListener = null;
    }

    /**
     * Queries the owned purchases, in-app and subscriptions, and with querySkuDetails the details
     * of moreSkus under both types. The listener gets an Inventory also on failure.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // The service is read once here. A later dispose does not stop the thread, which keeps
        // using this reference.
        final IInAppBillingService service = mService;
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    int response = BILLING_RESPONSE_RESULT_OK;
                    // Runs in-app first, then subscriptions. Once a response is non-zero, every
                    // later step is skipped and that code becomes the result's response. For
                    // example, if in-app purchases return OK but in-app details return 3, both
                    // subscription queries are skipped and 3 is reported.
                    for (String itemType : new String[] {ITEM_TYPE_INAPP, ITEM_TYPE_SUBS}) {
                        if (response == BILLING_RESPONSE_RESULT_OK) {
                            response = queryPurchases(service, itemType, inv);
                        }
                        if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                            response = querySkuDetails(service, itemType, moreSkus, inv);
                        }
                    }
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
                } catch (RemoteException e) {
                    // Either exception ends the whole query. Purchases added before it stay in
                    // inv, which the listener still receives.
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                // Copied into a final local so the posted runnable can capture it.
                final IabResult finalResult = result;
                mUiHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inv);
                    }
                });
            }
        }).start();
    }

    /**
     * Pages through owned purchases. Each call passes the previous page's continuation token,
     * starting with null, and the loop stops when the token is null or empty. A non-OK code on any
     * page returns at once, with earlier pages already added to inv.
     */
    private int queryPurchases(IInAppBillingService service, String itemType, Inventory inv) throws RemoteException, JSONException {
        String continueToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
            int response = owned.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Data and signatures are read in pairs by index, so entry i of one list must belong
            // to entry i of the other.
            for (int i = 0; i < purchaseData.size(); i++) {
                // A purchase that fails verification is logged and left out, so it never reaches
                // the inventory.
                if (verify(purchaseData.get(i), signatures.get(i))) {
                    // Inventory keys purchases by product id, so a later purchase with the same id
                    // replaces an earlier one.
                    inv.addPurchase(new Purchase(purchaseData.get(i)));
                } else {
                    Log.w(TAG, "Purchase signature verification failed, purchase left out: " + purchaseData.get(i));
                }
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Asks for the given ids under one item type. Details are added only on OK, and the response
     * code is returned either way.
     */
    private int querySkuDetails(IInAppBillingService service, String itemType, List<String> skus, Inventory inv) throws RemoteException, JSONException {
        Bundle query = new Bundle();
        // The bundle takes an ArrayList, so the given list is copied into one.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
        int response = details.getInt(RESPONSE_CODE);
        if (response == BILLING_RESPONSE_RESULT_OK) {
            for (String json : details.getStringArrayList("DETAILS_LIST")) {
                inv.addSkuDetails(new SkuDetails(json));
            }
        }
        return response;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        // Wraps the purchase in a one-element list, so the shared worker reports element 0 to the
        // single listener.
        consumeAsync(Collections.singletonList(purchase), listener, null);
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
        consumeAsync(purchases, null, listener);
    }

    /**
     * Consumes each purchase by its token, in list order, on one thread. A failure does not stop
     * the rest: each purchase adds exactly one result, success or failure. Whichever listener is
     * non-null is then called on the UI thread.
     */
    private void consumeAsync(final List<Purchase> purchases, final OnConsumeFinishedListener singleListener,
                              final OnConsumeMultiFinishedListener multiListener) {
        final IInAppBillingService service = mService;
        new Thread(new Runnable() {
            public void run() {
                final List<IabResult> results = new ArrayList<IabResult>();
                for (Purchase purchase : purchases) {
                    try {
                        int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                        results.add(new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku()));
                    } catch (RemoteException e) {
                        results.add(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku()));
                    }
                }
                mUiHandler.post(new Runnable() {
                    public void run() {
                        if (singleListener != null) {
                            singleListener.onConsumeFinished(purchases.get(0), results.get(0));
                        }
                        if (multiListener != null) {
                            multiListener.onConsumeMultiFinished(purchases, results);
                        }
                    }
                });
            }
        }).start();
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Starts the service's buy intent for result under requestCode; its result must reach
     * handleActivityResult. An error response fails the purchase at once.
     */
    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                    OnIabPurchaseFinishedListener listener, String extraData) {
        logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
        try {
            // The service receives extraData with the buy request. A non-OK code is reported at
            // once and leaves any earlier pending flow as it was.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Recorded before the intent starts so that handleActivityResult can match the result.
            // They replace any flow still pending.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // The listener was already stored. Clearing it stops a stray result from reaching it
            // after this failure has been reported.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            // Only getBuyIntent throws this, before the flow fields are set, so nothing needs
            // clearing.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Ends the purchase flow that was started under requestCode and reports it; false for any other
     * result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for another request code, or one arriving after the flow ended or after
        // dispose, is left for the caller to handle.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        // The listener is taken and cleared before anything else, so a repeated result is not
        // reported twice.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;

        // A null intent yields null data and signature with an OK response, so RESULT_OK with no
        // intent ends as a bad response below.
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
        int response = data == null ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        Purchase purchase = null;
        IabResult result;
        // Checked in order: cancel, other result codes, service code, missing data, signature,
        // then parsing. The first case that applies sets the result, and purchase stays null
        // unless every check passes.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else if (purchaseData == null || signature == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature");
        } else if (!verify(purchaseData, signature)) {
            result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
        } else {
            try {
                purchase = new Purchase(purchaseData);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        logDebug("Purchase finished: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Checks an RSA (SHA1withRSA) signature of signedData against the app's base64 public key.
     */
    private boolean verify(String signedData, String signature) {
        if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            // getBytes uses the platform default charset, which on Android is UTF-8.
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Signature verification failed: " + e);
            return false;
        }
    }
}
