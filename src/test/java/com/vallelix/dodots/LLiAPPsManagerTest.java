/*
 * Tests LLiAPPsManager's static in-app purchase calls and the text they leave in nativeLog().
 * Tests that call installBillingService before launch work against a billing service, and the test
 * that skips it gets the "billing unavailable" setup error. The tests cover a catalogue download
 * followed by a restore, a restore with nothing owned, the payment screen and its cancel, an
 * unknown product, and purchase data that fails its signature check.
 */
package com.vallelix.dodots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;
import com.fenrivex.iapps.LLiAPPsManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

public class LLiAPPsManagerTest extends DDActivityTestBase {

    @Test
    public void checkIAPPsDownloadsDetailsThenRestores() throws Exception {
        Locale locale = Locale.getDefault();
        // The German default locale makes "de" appear in every downloaded entry and in
        // getCurrentLanguage. The finally block restores the old locale so later tests are
        // unaffected.
        Locale.setDefault(Locale.GERMAN);
        try {
            installBillingService();
            launch();
            String[] ids = {"coins", "noads", "vip", "ghost"};
            int[] types = {1, 0, 2, 1};

            LLiAPPsManager.checkIAPPs(ids, types, 4);
            // The second call comes while the first is still running, so it fails at once with
            // is_busy.
            LLiAPPsManager.checkIAPPs(ids, types, 4);

            assertTrue(nativeLog().contains("onIAPPsDownloadFailed(is_busy)"));
            // The download is awaited rather than checked at once. The expected lists begin with
            // an empty entry, omit ghost, and put coins, vip and noads out of input order, each
            // with the type it was given (1, 2, 0). Prices stay in USD with a "$" sign despite the
            // German locale.
            waitForNative("onIAPPsDownloaded([, coins, vip, noads], [0, 1, 2, 0], [, $0.99, $2.99, $1.99],"
                    + " [, Coins, VIP, No ads], [, A bag of coins, Monthly extras, Removes the ads],"
                    + " [, USD, USD, USD], [, de, de, de])");
            // Only vip and noads, of types 2 and 0, are restored, each reported with 0; coins and
            // ghost, of type 1, are left out.
            assertTrue(nativeLog().contains("onIAPPsRestored([vip, noads], [0, 0])"));
            assertEquals("de", LLiAPPsManager.getCurrentLanguage());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void checkIAPPsWithoutBillingServiceFailsWithTheSetupError() {
        launch();

        LLiAPPsManager.checkIAPPs(new String[] {"coins"}, new int[] {1}, 1);
        // Runs the queued setup callback. Response 3 matches RESULT_BILLING_UNAVAILABLE.
        shadowOf(Looper.getMainLooper()).idle();

        // The log is passed as the message so that a failure shows what was recorded.
        assertTrue(nativeLog().toString(), nativeLog().contains("onIAPPsDownloadFailed(onIabSetupFinished: Failed to query inventory:"
                + " IabResult: Billing service unavailable on device. (response: 3))"));
    }

    @Test
    public void restoreIAPPsFindsNothingOwned() throws Exception {
        installBillingService();
        launch();

        LLiAPPsManager.restoreIAPPs(new String[] {"noads", "vip"}, 2);

        waitForNative("onIAPPsRestored([noads, vip], [0, 0])");
    }

    @Test
    public void buyProductOpensThePaymentScreenWhoseCancelFailsIt() {
        installBillingService();
        launch();
        // Each row holds an id, the type number passed to buyProduct, and the billing type
        // expected on the payment intent: 0 gives "inapp" and 2 gives "subs".
        String[][] products = {{"noads", "0", "inapp"}, {"vip", "2", "subs"}};
        for (String[] product : products) {
            LLiAPPsManager.buyProduct(product[0], Integer.parseInt(product[1]), "payload");

            // 10001 is the request code that the payment screen is started with, and
            // onActivityResult must be called back with the same code.
            assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
            Intent payment = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(PlayStoreBillingService.ACTION_PAYMENT, payment.getAction());
            assertEquals(product[2], payment.getStringExtra("type"));

            // A canceled result with no data fails the purchase with response -1005.
            activity.onActivityResult(10001, Activity.RESULT_CANCELED, null);
            assertTrue(nativeLog().contains("onProductFailed(" + product[0] + ", Error purchasing: IabResult: User canceled. (response: -1005))"));
        }
    }

    @Test
    public void buyProductFailsForAnUnknownIdAndForUnverifiedPurchaseData() {
        installBillingService();
        launch();

        LLiAPPsManager.buyProduct("ghost", 0, "");
        // Ghost is not in the catalogue, so the buy intent request returns 4 and no payment screen
        // opens.
        assertTrue(nativeLog().contains("onProductFailed(ghost, Error purchasing: IabResult: Unable to buy item (response: 4))"));

        // No public key is made, so purchase data never passes the signature check.
        LLiAPPsManager.buyProduct("noads", 0, "payload");
        // These extras mimic a successful payment for noads, with a signature string attached.
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"noads\",\"developerPayload\":\"payload\",\"purchaseToken\":\"t\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        activity.onActivityResult(10001, Activity.RESULT_OK, data);
        // The check fails with response -1003, which is reported for noads.
        assertTrue(nativeLog().contains("onProductFailed(noads, Error purchasing: IabResult: Signature verification failed. (response: -1003))"));
    }
}
