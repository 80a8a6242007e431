/*
 * Robolectric tests that drive LLAdsNetworkAdmob only through its static entry points. Results are
 * checked in the view tree, the banner's visibility, the ads log tag and the native log. Every
 * test but the first launches DDActivity and creates ads, which puts an AdView in the ads holder
 * inside the content frame. Static calls made while no instance is set only log failures and reach
 * nothing native.
 */
package com.vallelix.dodots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.fenrivex.srcmix.ads.admob.LLAdsNetworkAdmob;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class LLAdsNetworkAdmobTest extends DDActivityTestBase {

    /** Launches DDActivity, creates the ads and gives back the banner in the ads holder. */
    private AdView launchWithAds(String bannerID) {
        launch();
        LLAdsNetworkAdmob.createAdsStatic(bannerID, "interstitial-id", new String[] {"device-1", "device-2"}, 2);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The holder is the first child of the content's first child, and the banner is its first
        // child. A change to that layout order breaks every test that uses this helper.
        ViewGroup adsHolder = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        return (AdView) adsHolder.getChildAt(0);
    }

    private static List<String> adsLog() {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("fenrivex::LLAdsNetworkAdmob")) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void staticCallsBeforeAnyInstanceOnlyLog() throws Exception {
        // Resets the static listener through reflection, since an earlier test's activity may have
        // left one set. With it null, the static calls have no instance to reach.
        Field listener = LLAdsNetworkAdmob.class.getDeclaredField("s_listener");
        listener.setAccessible(true);
        listener.set(null, null);

        LLAdsNetworkAdmob.createAdsStatic("banner-id", "interstitial-id", new String[0], 0);
        LLAdsNetworkAdmob.downloadBannerStatic();

        assertTrue(adsLog().contains("ads ads fail to call createAds"));
        assertTrue(adsLog().contains("ads ads fail to call downloadBanner"));
        assertTrue(nativeLog().isEmpty());
    }

    @Test
    public void downloadBannerReportsLoadedOrFailed() {
        assertNotNull(launchWithAds("banner-id"));
        LLAdsNetworkAdmob.downloadBannerStatic();
        assertTrue(nativeLog().contains("onBannerLoaded()"));

        // An empty banner id makes the load fail, which the native log reports as
        // onBannerFailedToLoad.
        launchWithAds("");
        LLAdsNetworkAdmob.downloadBannerStatic();
        assertTrue(nativeLog().contains("onBannerFailedToLoad()"));
    }

    @Test
    public void showHideAndRemoveBanner() {
        AdView banner = launchWithAds("banner-id");

        LLAdsNetworkAdmob.hideBannerStatic();
        assertEquals(View.INVISIBLE, banner.getVisibility());
        LLAdsNetworkAdmob.showBannerStatic();
        assertEquals(View.VISIBLE, banner.getVisibility());

        // After removeAds the banner stays invisible, even when it is shown again.
        LLAdsNetworkAdmob.removeAdsStatic();
        assertEquals(View.INVISIBLE, banner.getVisibility());
        LLAdsNetworkAdmob.showBannerStatic();
        assertEquals(View.INVISIBLE, banner.getVisibility());

        // The interstitial went with the ads: asking for one now does nothing.
        LLAdsNetworkAdmob.downloadInterstitialStatic();
        LLAdsNetworkAdmob.showInterstitialStatic();
        LLAdsNetworkAdmob.hideInterstitialStatic();
        assertFalse(nativeLog().contains("onInterstitialLoaded()"));
    }

    @Test
    public void interstitialShowsOnlyOnceLoaded() {
        launchWithAds("banner-id");

        // Showing before any download must not open an interstitial.
        LLAdsNetworkAdmob.showInterstitialStatic();
        assertFalse(nativeLog().contains("onInterstitialOpened()"));

        LLAdsNetworkAdmob.downloadInterstitialStatic();
        assertTrue(nativeLog().contains("onInterstitialLoaded()"));
        LLAdsNetworkAdmob.showInterstitialStatic();
        List<String> log = nativeLog();
        // Opened and closed must be adjacent log lines, so the close follows the open with no
        // native line in between.
        assertEquals(log.indexOf("onInterstitialOpened()") + 1, log.indexOf("onInterstitialClosed()"));
    }

    @Test
    public void activityLifecycleReachesTheBanner() {
        launchWithAds("banner-id");

        // Drives the full lifecycle. The ads log must then record the banner's pause, resume and
        // destroy lines.
        controller.pause().resume().pause().stop().destroy();

        assertTrue(adsLog().contains("ads ads onPause"));
        assertTrue(adsLog().contains("ads ads onResume"));
        assertTrue(adsLog().contains("ads ads onDestroy 1"));
    }
}
