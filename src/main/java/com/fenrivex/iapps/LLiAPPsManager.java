/*
 * Bridges native code and an in-app billing helper (IabHelper) through one live instance. Native
 * callers use the static entry points to check product details, restore ownership or buy a
 * product. Each request is queued in shared state (mIappIDsToCheck, mIappIDsToRestore or
 * mPurchasingID), posted to the UI thread, sent to the helper asynchronously, and its result goes
 * back through the native callbacks once a listener fires. Any request already queued or in flight
 * makes new ones fail with is_busy. The constructor must run before any static call, the host
 * activity must forward onActivityResult, and onDestroy disposes the helper.
 */
package com.fenrivex.iapps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenrivex.iapps.util.IabHelper;
import com.fenrivex.iapps.util.IabResult;
import com.fenrivex.iapps.util.Inventory;
import com.fenrivex.iapps.util.Purchase;
import com.fenrivex.iapps.util.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressLint("HandlerLeak") 
public class LLiAPPsManager {
	
	static final String TAG = "fenrivex::LLiAPPsManager.java";
	/**
	 * Request code handed to both purchase flows; the helper matches it when onActivityResult
	 * passes results on.
	 */
	static final int RC_REQUEST = 10001; 
	
	/**
	 * Type codes shared with native callers: only CONSUMABLE causes consumption after a check or
	 * purchase, only SUBSCRIPTION selects the subscription purchase flow, and every ID not typed
	 * CONSUMABLE joins the restore list after a check.
	 */
	static final int LL_IAPPS_PRODUCT_TYPE_NONCONSUMABLE = 0;
    static final int LL_IAPPS_PRODUCT_TYPE_CONSUMABLE = 1;
    static final int LL_IAPPS_PRODUCT_TYPE_SUBSCRIPTION = 2;

    /**
     * Receives seven parallel arrays with one slot per checked ID; slots for IDs the inventory has
     * no details for hold empty strings and type 0.
     */
    private static native void onIAPPsDownloaded(String[] iappsIDs, int[] types, String[] prices, String[] titles, String[] descriptions, String[] currency_codes, String[] languages); 
    private static native void onIAPPsDownloadFailed(String strError);

    /**
     * bought holds 1 where the inventory has a purchase for the ID at the same index, otherwise 0.
     */
    private static native void onIAPPsRestored(String[] iappsIDs, int[] bought);
    private static native void onIAPPsRestoreFailed(String strError);

    private static native void onProductFailed(String productID, String strError);
    private static native void onProductPurchased(String productID);
    private static native void onProductRestored(String productID);

    /**
     * Native check run on each completed purchase; false turns the purchase into a failure
     * reported through onProductFailed.
     */
    private static native boolean verifySequrityPayload(String signedData, String signature);
    private static native String nativeGetBase64EncodedPublicKey();

    /**
     * Set by every constructor call; the static entry points dereference it, so they need a
     * constructed instance and always reach the most recently built one.
     */
    private static LLiAPPsManager sInstance = null;
    /**
     * Cast to Activity for runOnUiThread and the purchase flows, so the context passed in must be
     * an Activity.
     */
    private static Context sContext = null;

    /**
     * Order matters: the queues must exist before refreshHelper, whose setup callback calls
     * doCheckIAPPsLocal, and mBlockMessageBox is set so the first setup or check failure is only
     * logged, not shown in a dialog.
     */
    public LLiAPPsManager(Context context, boolean debugLog, boolean useMessageBoxes) {
        sInstance = this;
        sContext = context;

        mIappIDsToCheck = new HashMap<String, Integer>();
        mIappIDsToRestore = new ArrayList<String>();

        useMessageBoxes(useMessageBoxes);

        // The key comes from a native method, so the native library must already be loaded when
        // this runs.
        mHelper = new IabHelper(sContext, nativeGetBase64EncodedPublicKey());

        enableDebugLogging(debugLog); 
        mBlockMessageBox = true;
        refreshHelper();
    }
    
    /**
     * Listeners and do* methods test mHelper for null, so work reaching those tests after disposal
     * reports switched_off rather than using the helper.
     */
    public void onDestroy()
    {
        logd("bil Destroying helper.");
    	
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    /**
     * The in-progress flag makes overlapping calls start only one setup. Resetting the flags makes
     * the do* methods see setup as unfinished; the callback then records success or failure and
     * always runs doCheckIAPPsLocal, which sends IDs queued during setup or reports the failure
     * for them.
     */
    public void refreshHelper() {
        if(!mIsIAPPsSetupIsInProgress) {
            mIsIAPPsSetupIsInProgress = true;
            mIsIAPPsSetupFinished = false;
            mIsIAPPsSetupFinishedSucessfully = false;
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    mIsIAPPsSetupIsInProgress = false;
                    mIsIAPPsSetupFinished = true;
                    if (!result.isSuccess()) {
                        mErrorStr = "onIabSetupFinished: " +"Failed to query inventory: " + result;
                        // Only the first failure after construction is logged silently; later ones
                        // go through complain, which also shows a dialog when message boxes are
                        // on.
                        if(mBlockMessageBox) {
                            mBlockMessageBox = false;
                            loge("bil **** Error! " + mErrorStr);
                        }
                        else {
                            complain(mErrorStr);
                        }
                    }
                    else {
                        mIsIAPPsSetupFinishedSucessfully = true;
                        Log.d(TAG, "bil onIabSetupFinished: " +"Setup successful. Querying inventory.");
                    }
                    doCheckIAPPsLocal();
                }
            });
        }
    }

    /**
     * Must run after mHelper is assigned, because it forwards the flag to the helper.
     */
    public void enableDebugLogging(boolean enable) {
        mHelper.enableDebugLogging(enable);
        mDebugLog = enable;
    }

    public void useMessageBoxes(boolean enable) {        
        mUseMessageBoxes = enable;
    }
    
	/**
	 * Both loggers write only while debug logging is on, so loge suppresses errors too.
	 */
	private void logd(String msg) {
	    if(mDebugLog) {
	        Log.d(TAG, "bil " + msg);	        
	    }
	}

    private void loge(String msg) {
        if(mDebugLog) {
            Log.e(TAG, "bil " + msg);
        }
    }
	    
    private IabHelper mHelper = null;
    private Inventory mInventory = null;
    
    private boolean mIsIAPPsSetupFinished;
    private boolean mIsIAPPsSetupIsInProgress;
    private boolean mIsIAPPsSetupFinishedSucessfully;

	private String mErrorStr = "No Errors";

    
    /**
     * Reads slots 0 to count-1 of both arrays, so count must not exceed either length.
     */
    public static void checkIAPPs(String[] iappIDs, int[] iapTypes, int count)
    {
        LLiAPPsManager.sInstance.checkIAPPsLocal(iappIDs, iapTypes, count);        
    }
            
	private Map<String, Integer> mIappIDsToCheck;
    /**
     * Allows one operation at a time: a queued check ID, a queued restore ID or a purchase in
     * flight makes new requests fail with is_busy until the completing path clears its own state.
     */
    private boolean isIAPPsHelperBusy() {
        return (mIappIDsToCheck.size() > 0) || (mIappIDsToRestore.size() > 0) || (mPurchasingID != null);
    }

	/**
	 * IDs are queued on the calling thread and the helper is driven on the UI thread. After a
	 * failed setup a fresh setup is started and its callback runs the check; otherwise the check
	 * runs at once. Duplicate IDs collapse into one map entry, and the last type given wins.
	 */
	public void checkIAPPsLocal(String[] iappIDs, int[] iapTypes, int count)
	{
        if(isIAPPsHelperBusy()) {
            mErrorStr = "is_busy";
            onIAPPsDownloadFailed(mErrorStr);
        }
		else {
            for(int i = 0; i < count; i++)
            {
                mIappIDsToCheck.put(iappIDs[i], iapTypes[i]);
            }

            Activity activity =((Activity)sContext);
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if(mIsIAPPsSetupFinished && !mIsIAPPsSetupFinishedSucessfully) {
                        refreshHelper();
                    }
                    else {
                        doCheckIAPPsLocal();
                    }
                }
            });
        }
	}
	
	/**
	 * Takes the first matching state: a failed setup or disposed helper reports failure, a running
	 * setup defers to the setup callback, and otherwise all queued IDs go out in one query. The
	 * first argument is true here and false in the restore query, which reads only purchases. An
	 * empty queue does nothing.
	 */
	private void doCheckIAPPsLocal()
	{
        if(mIsIAPPsSetupFinished && !mIsIAPPsSetupFinishedSucessfully) {
            onIAPPsDownloadFailedCheck();
        }
		else if(mHelper == null) {
			mErrorStr = "switched_off";
			onIAPPsDownloadFailedCheck();
		}
        else if(mIsIAPPsSetupIsInProgress) {
            loge("bil doCheckIAPPsLocal(): mIsIAPPsSetupIsInProgress == true, skip operation");
        }
		else if(mIappIDsToCheck.size() > 0) {
            List<String> additionalSkuList = new ArrayList<String>();

            logd("bil doCheckIAPPsLocal: start with " + mIappIDsToCheck.size() + " ids:");
            for (Map.Entry<String, Integer> entry : mIappIDsToCheck.entrySet()) {
                String key = entry.getKey();
                additionalSkuList.add(key);

                logd("bil : " + key);
            }
			mHelper.queryInventoryAsync(true, additionalSkuList, mIAPPsCheckedListener);
		}		
	}

    /**
     * Language code of the default locale, for example "en", attached to every product that has
     * details.
     */
    public static String getCurrentLanguage()
    {
    	return Locale.getDefault().getLanguage();
    }
		
	/**
	 * A failure is reported and clears the queue. On success the inventory is kept for
	 * onIAPPsCheckedLocal, and owned purchases are gathered only for IDs queued as consumable so
	 * they are consumed before details are reported.
	 */
	IabHelper.QueryInventoryFinishedListener mIAPPsCheckedListener = new IabHelper.QueryInventoryFinishedListener() {
	    public void onQueryInventoryFinished(IabResult result,
	                                         Inventory inventory) {

	        // Was there an error downloading the information?
	        if (result.isFailure()) {
	            mErrorStr = "onQueryInventoryFinished: " + "Failed to query inventory: " + result;
	            if(mBlockMessageBox) {
	                mBlockMessageBox = false;
	                loge("**** Error! " + mErrorStr);
	            }
	            else {
	                complain(mErrorStr);
	            }
				onIAPPsDownloadFailedCheck();
	            return;
	        }

	        mInventory = inventory;

            List<String> idList = mInventory.getAllOwnedSkus();
            logd("onQueryInventoryFinished: "+ "Query inventory finished. Count " + idList.size());

	        // Have we been disposed of in the meantime?
	        if (mHelper == null) {
				mErrorStr = "switched_off";
				onIAPPsDownloadFailedCheck();
	            return;
	        }

	        logd("onQueryInventoryFinished: " +"Query inventory was successful.");
	        List<Purchase> tempPurchases = new ArrayList<Purchase>();
            for (Map.Entry<String, Integer> entry : mIappIDsToCheck.entrySet()) {
                Integer type = entry.getValue();
                // The Integer value is unboxed for this comparison, so the type codes are compared
                // by value.
                if(type == LL_IAPPS_PRODUCT_TYPE_CONSUMABLE)
                {
                    String iappsID = entry.getKey();
                    Purchase p = inventory.getPurchase(iappsID);
                    if(p != null)
                    {
                        tempPurchases.add(p);                        
                    }
                }                				
            }
            
            // With nothing to consume, details are reported immediately, without waiting for a
            // consume callback.
            if(tempPurchases.size() == 0)
            {
            	logd("onQueryInventoryFinished: "+"before onIAPPsDownloadedLocal");
            	onIAPPsCheckedLocal();
            	return;
            }
	       
	        // Consume the owned consumables
	        mHelper.consumeAsync(tempPurchases, mConsumeMultiFinishedListener);
	    }
	};
	
	
    // Called when consumption is complete
    IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
        // A failed consumption only causes a complaint; the check still completes and reports
        // details for every queued ID.
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
            logd("Consumption finished. Purchases: " + purchases.toString() + ". Results: " + results.toString());

            // if we were disposed of in the meantime, quit.
            if (mHelper == null){
                if(mIappIDsToCheck.size() > 0)
                {
    				onIAPPsDownloadFailed("switched_off");                	
                }
                return;
            }

            logd("onConsumeFinished: " +"End consumption of " + purchases.toString());
            for(int i = 0; i < purchases.size(); i++) {
	            IabResult curResult = results.get(i);
	            if (curResult.isSuccess()) {
	                logd("onConsumeFinished: " + "End consumption flow.");
	            } else {
	                complain("onConsumeFinished: " + "Error while consuming: " + curResult);
	            }
            }

            onIAPPsCheckedLocal();
        }
    };
	
	/**
	 * Fills parallel arrays in map iteration order, so index i names the same product in every
	 * array. It replaces the restore list with the IDs not typed consumable and reports their
	 * ownership from the same inventory without a dialog. Example: queue {a: 1, b: 0}, with b
	 * having details and a purchase, gives two-slot arrays, then onIAPPsRestored([b], [1]). The
	 * check queue is cleared last, so the manager stays busy until both callbacks return.
	 */
	private void onIAPPsCheckedLocal()
	{
    	int[] tempTypes = new int[mIappIDsToCheck.size()]; 
    	String[] tempIDs  = new String[mIappIDsToCheck.size()];
		String[] tempPrices  = new String[mIappIDsToCheck.size()];
		String[] tempTitles  = new String[mIappIDsToCheck.size()];
		String[] tempDescriptions  = new String[mIappIDsToCheck.size()];
		String[] tempCurrencies  = new String[mIappIDsToCheck.size()];
		String[] tempLngs  = new String[mIappIDsToCheck.size()];
		
		String strLng = getCurrentLanguage();

        mIappIDsToRestore.clear();

        int i = 0;
        for (Map.Entry<String, Integer> entry : mIappIDsToCheck.entrySet()) {
            tempTypes[i] = entry.getValue();

			String iappsID = entry.getKey();
	        SkuDetails skuDetails = mInventory.getSkuDetails(iappsID);
			if(skuDetails == null) {
				loge("onIAPPsDownloadedLocal: " +"No purchase with ID: " + iappsID);
				tempTypes[i] = 0;
				tempIDs[i] = "";
				tempPrices[i] = "";
				tempTitles[i] = "";
				tempDescriptions[i] = "";
				tempCurrencies[i] = ""; 
				tempLngs[i] = ""; 
			}
			else {
	            logd("onIAPPsDownloadedLocal: " +"Purchase downloaded: " + iappsID);
				tempIDs[i] = skuDetails.getSku();
				tempPrices[i] = skuDetails.getPrice();
				tempTitles[i] =  skuDetails.getTitle();
				tempDescriptions[i] =  skuDetails.getDescription();
				tempCurrencies[i] =  skuDetails.getCurrencyCode();
				tempLngs[i] =  strLng; 
			}
			
            if(entry.getValue() != LL_IAPPS_PRODUCT_TYPE_CONSUMABLE)
            {
            	mIappIDsToRestore.add(iappsID);
            }

            i++;
		}

		logd("onIAPPsDownloadedLocal: " +"before call onIAPPsDownloaded");
        onIAPPsDownloaded(tempIDs, tempTypes, tempPrices, tempTitles, tempDescriptions, tempCurrencies, tempLngs);

    	onIAPPsRestoredLocal(false);
        mIappIDsToCheck.clear();
	}
	
	/**
	 * Reports only while IDs are queued and clears them first, so onIAPPsDownloadFailed fires at
	 * most once per request even if this is reached again.
	 */
	private void onIAPPsDownloadFailedCheck()
	{
        if(mIappIDsToCheck.size() > 0)
        {
        	mIappIDsToCheck.clear();
			onIAPPsDownloadFailed(mErrorStr);
        }
	}
	
    private List<String> mIappIDsToRestore;
    /**
     * Reads slots 0 to count-1 of iappIDs.
     */
    public static void restoreIAPPs(String[] iappIDs, int count)
    {
        LLiAPPsManager.sInstance.restoreIAPPsLocal(iappIDs, count);
    }
    
	/**
	 * Unlike checks, a restore never restarts a failed setup; doRestoreIAPPsLocal reports that
	 * failure instead.
	 */
	public void restoreIAPPsLocal(String[] iappIDs, int count)
	{
        if(isIAPPsHelperBusy()) {
            mErrorStr = "is_busy";
            onIAPPsRestoreFailed(mErrorStr);
        }
		else {
	        for(int i = 0; i < count; i++)
	        {
	        	mIappIDsToRestore.add(iappIDs[i]);
	        }

            logd("restoreIAPPsLocal: "+ mIappIDsToRestore.toString());
            Activity activity =((Activity)sContext);
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    doRestoreIAPPsLocal();
                }
            });
        }
	}
	
	/**
	 * Fails for a failed setup or disposed helper; otherwise sends all queued IDs in one query,
	 * and an empty queue does nothing.
	 */
	private void doRestoreIAPPsLocal()
	{
        if(mIsIAPPsSetupFinished && !mIsIAPPsSetupFinishedSucessfully) {
            onIAPPsRestoreFailedCheck();
        }
		else if(mHelper == null) {
			mErrorStr = "switched_off";
			onIAPPsRestoreFailedCheck();
		}
        else if(mIappIDsToRestore.size() > 0) {
            logd("bil queryInventoryAsync: start with ids: " + mIappIDsToRestore.toString());
        	mHelper.queryInventoryAsync(false, mIappIDsToRestore, mIAPPsRestoredListener);
        }
	}	
	
    /**
     * Success goes to onIAPPsRestoredLocal(true), which also shows the restored count; a failure
     * clears the queue and reports mErrorStr.
     */
    IabHelper.QueryInventoryFinishedListener mIAPPsRestoredListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
        	mInventory = inventory;

            List<String> idList = mInventory.getAllOwnedSkus();
            logd("bil mIAPPsRestoredListener: "+ "Query inventory finished. Count " + idList.size());

            // Have we been disposed of in the meantime?
            if (mHelper == null) {
				mErrorStr = "switched_off";
				onIAPPsRestoreFailedCheck();
                return;
            }
            else if (result.isFailure()) {
				mErrorStr = "mIAPPsRestoredListener: "+ "Failed to query inventory: " + result;
                complain(mErrorStr);
				onIAPPsRestoreFailedCheck();
                return;
            }
            
            logd("bil mIAPPsRestoredListener: "+ "Query inventory was successful.");

            onIAPPsRestoredLocal(true);
        }
    };    

    /**
     * Ownership comes from mInventory, so it must hold the latest query's inventory. Example: list
     * [a, b] with only b purchased gives IDs [a, b], bought [0, 1] and a count of 1 in the
     * message. The list is cleared only after the native callback, which frees the manager.
     */
    private void onIAPPsRestoredLocal(Boolean notify){

        String[] tempIDs  = new String[mIappIDsToRestore.size()];
    	int[] tempPurchased =  new int[mIappIDsToRestore.size()];

		int restoredCount = 0;
		for(int i = 0; i <  mIappIDsToRestore.size(); i ++)
        {
        	String iapID = mIappIDsToRestore.get(i);
        	tempIDs[i] = iapID;
        	Purchase p = mInventory.getPurchase(iapID);
        	if(p == null)
        	{
	            logd("bil onIAPPsRestoredLocal: " + "purchase == null for " + iapID);
        		tempPurchased[i] = 0;
        	}
        	else {
                logd("bil onIAPPsRestoredLocal: " + "purchase != null for " + iapID);
        		tempPurchased[i] = 1;
        		restoredCount++;
        	}
        }

        // -- пуш при удачном восстановлении.
        if (notify)
            notifyUser("Products restored sucessfully! "+restoredCount+" products were restored");

        onIAPPsRestored(tempIDs, tempPurchased);

        mIappIDsToRestore.clear();
    }

    /**
     * Reports only while IDs are queued and clears them first, so onIAPPsRestoreFailed fires at
     * most once per request.
     */
    private void onIAPPsRestoreFailedCheck()
    {
        if(mIappIDsToRestore.size() > 0)
        {
            mIappIDsToRestore.clear();
            onIAPPsRestoreFailed(mErrorStr);
        }
    }
    
    /**
     * A non-null mPurchasingID marks a purchase in flight; the payload is dropped once handed to
     * the helper or when the purchase fails.
     */
    private String mPurchasingID = null;
    private Integer mPurchasingType = 0;
    private String mSequrityPayload = null;    
    public static void buyProduct(String productID, int type, String payload)
    {
        LLiAPPsManager.sInstance.buyProductLocal(productID, type, payload);
    }
    
    /**
     * State is stored before posting, so the busy check blocks further requests as soon as this
     * returns.
     */
    public void buyProductLocal(String productID, int type, String payload) {
        if(isIAPPsHelperBusy()) {
            mErrorStr = "is_busy";
            onProductFailed(productID, mErrorStr);
        }
        else {
            logd("bil buyProductLocal() productID: " + productID);
            mPurchasingID = productID;
            mSequrityPayload = payload;
            mPurchasingType = type;

            Activity activity = ((Activity) sContext);
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    doBuyProductLocal();
                }
            });
        }
    }

    /**
     * Subscriptions use the subscription flow and every other type the regular one, both with
     * RC_REQUEST and the stored payload. The result reaches mPurchaseFinishedListener after
     * onActivityResult passes the activity result to the helper.
     */
    private void doBuyProductLocal()
    {
        logd("bil doBuyProductLocal: 0");

        if(mIsIAPPsSetupFinished && !mIsIAPPsSetupFinishedSucessfully) {
            onPurchaseFailedCheck(false);
        }
        else if(mHelper == null) {
			mErrorStr = "switched_off";
			onPurchaseFailedCheck(false);
		}
        else if(mPurchasingID != null) {
            logd("bil launchPurchaseFlow: start for id: " + mPurchasingID);

            if(mPurchasingType == LL_IAPPS_PRODUCT_TYPE_SUBSCRIPTION) {
                mHelper.launchSubscriptionPurchaseFlow((Activity) sContext, mPurchasingID, RC_REQUEST, mPurchaseFinishedListener, mSequrityPayload);
            }
            else {
                mHelper.launchPurchaseFlow((Activity) sContext, mPurchasingID, RC_REQUEST, mPurchaseFinishedListener, mSequrityPayload);
            }
            
            mSequrityPayload = null;
        }
        else {
            loge("doBuyProductLocal: mPurchasingID == null");
        }
    }

    /**
     * restored set to true reports the product as restored instead of failed; either way the
     * purchase state is cleared so new requests are accepted.
     */
    private void onPurchaseFailedCheck(boolean restored)
    {
        if(mPurchasingID != null)
        {
            if(restored)
            {
                onProductRestored(mPurchasingID);
			}
			else {
                onProductFailed(mPurchasingID, mErrorStr);
            }
            mPurchasingID = null;
            mSequrityPayload = null;
        }
    }

    /**
     * Checks run in order: disposed helper, helper failure, then the native check of the
     * purchase's SKU and developer payload. An already-owned response counts as a restore, with a
     * notice instead of an error dialog. Verified consumables are reported from
     * mConsumeFinishedListener after consumption; other types are reported as purchased here.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
        	logd("bil onIabPurchaseFinished 1: "+ result + ", purchase: " + purchase);
        	
        	

			if(mHelper == null) {
				logd("bil onIabPurchaseFinished 1: " + "1");        	
				mErrorStr = "switched_off";
                 Boolean alreadyOwned = false;
                if (result != null) {
                     // 7: item already owned
                     alreadyOwned = (result.getResponse() == 7);
                 }

                 onPurchaseFailedCheck(alreadyOwned);
                 return;
             }
            else if (result.isFailure()) {        	
                logd("bil onIabPurchaseFinished 1: " + "2");        	
                mErrorStr = "Error purchasing: " + result;
                
                boolean alreadyOwned = false;
                if (result != null) {
                    // 7: item already owned
                    alreadyOwned = (result.getResponse() == 7);
                }

                if(alreadyOwned) {
                    notifyUser(result.toString());
                }
                else {
                    complain(mErrorStr);
                }

                onPurchaseFailedCheck(alreadyOwned);
                return;
            }
            else if(!verifySequrityPayload(purchase.getSku(), purchase.getDeveloperPayload())) { 
                logd("bil onIabPurchaseFinished 1: " + "3");        	
                mErrorStr = "Error purchasing. Authenticity verification failed!";
                complain(mErrorStr);
                onPurchaseFailedCheck(false);
                return;
            }
            
            if(mPurchasingType == LL_IAPPS_PRODUCT_TYPE_CONSUMABLE)
            {
                logd("bil onIabPurchaseFinished 1: " + "Consume purchase!");        	
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }
            else {
                logd("bil onIabPurchaseFinished 1: " + "Purchase successful!");        	
                onProductPurchased(mPurchasingID);
                mPurchasingID = null;
            }
        }
    };    

    /**
     * A consumption error only causes a complaint; the product is still reported as purchased and
     * the purchase state cleared.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "bil Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (mHelper == null)
            {
                if(mIappIDsToCheck.size() > 0)
                {
                    mErrorStr = "switched_off";
                    onPurchaseFailedCheck(false);
                }

                return;
            }

            logd("bil onConsumeFinished: "+ "End consumption of " + purchase.getSku());
            if (result.isSuccess()) {
                logd("bil onConsumeFinished: "+ "End consumption flow.");
            } else {
                complain("bil onConsumeFinished: "+ "Error while consuming: " + result);
            }
            
            onProductPurchased(mPurchasingID);
            mPurchasingID = null;
        }
    };

    /**
     * Logs through loge, which writes only while debug logging is on, and shows the message
     * prefixed with Error: when message boxes are enabled.
     */
    void complain(String message) {
        loge("bil **** Error! " + message);
        alert("Error: " + message);
    }

    void notifyUser(String message) {
        logd("bil ---- notify: " + message);

        alert(message);
    }

    /**
     * The dialog is built on sContext, so that must be an Activity; the OK button has no listener,
     * so it only closes the dialog.
     */
    void alert(String message) {
        if(mUseMessageBoxes)
        {
            AlertDialog.Builder bld = new AlertDialog.Builder(sContext);
            bld.setMessage(message);
            bld.setNeutralButton("OK", null);
            Log.d(TAG, "bil Showing alert dialog: " + message);
            bld.create().show();
        }
    }    
    
    /**
     * The host activity must call this from its own onActivityResult so purchase flows finish;
     * results the helper does not handle are only logged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "bil onActivityResult("+ requestCode+","+resultCode+","+data);

        // Pass on the activity result to the helper for handling
        if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) {
        	Log.d(TAG, "bil onActivityResult handled by IABUtil.");
        }
    }

    private boolean mDebugLog = false;
    private boolean mUseMessageBoxes = false;
    /**
     * Set by the constructor and reset by the first setup or check-query failure, which is then
     * logged without a dialog.
     */
    private boolean mBlockMessageBox = false;
}
