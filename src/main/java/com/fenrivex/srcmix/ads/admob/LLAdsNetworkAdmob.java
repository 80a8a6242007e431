/*
 * Connects Google Mobile Ads to static native callbacks through a single live instance, which the
 * constructor stores in a static field. Static entry points act on that instance to create, load,
 * show, hide and remove one smart banner and one interstitial, and each posts its work to the
 * activity's UI thread. createAds must run first: the download and show steps check for the ad
 * objects it builds and do nothing while they are absent. Ad events come back two ways, through
 * the instance itself as the interstitial's listener and through an anonymous listener on the
 * banner, and each event is passed to a static native method. The unit IDs are static, while the
 * test device list belongs to the instance and is added to every load request.
 */
package com.fenrivex.srcmix.ads.admob;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

/**
 * Extending AdListener lets this same object act as the interstitial's listener through the onAd
 * overrides near the end of the class.
 */
public class LLAdsNetworkAdmob extends AdListener {

    private InterstitialAd interstitial;

    private AdView adView;

    /**
     * Both IDs are static, so a later createAds call overwrites them for every instance; the
     * UI-thread runnable reads them after the call has set them.
     */
    private static String mInterstitialID;
    private static String mBannerID;

    /**
     * Holds the most recently constructed instance, and every static entry point goes through it.
     * While it is null those entry points only log.
     */
    private static LLAdsNetworkAdmob s_listener;

    private Activity mActivity;
    private RelativeLayout relativeLayout;

    /**
     * Cleared and refilled by each createAds call, then read on the UI thread by both download
     * methods when they build a request.
     */
    private List<String> mTestDevices;

    static final String TAG = "fenrivex::LLAdsNetworkAdmob";

    /**
     * A null layout is only logged here. Later, adding the banner to that layout throws, and the
     * exception is caught in createAds, so the banner stays detached.
     */
    public LLAdsNetworkAdmob(Activity activity, RelativeLayout currentRelativeLayout) {

        mActivity = activity;
        relativeLayout = currentRelativeLayout;

        Log.d(TAG, "ads ads Created admob network 0");
        
        if (relativeLayout == null) {
            Log.d(TAG, "relativeLayout_ == null");
            Log.d(TAG, "ads ads Created admob network 01");
        } else {
             Log.d(TAG, "relativeLayout_ != null");
            Log.d(TAG, "ads ads Created admob network 02");
       }

        mTestDevices = new ArrayList<String>();

        // Registering here makes this instance the target of all static calls and replaces any
        // earlier instance.
        s_listener = this;

        Log.d(TAG, "ads ads Created admob network 1");
    }

    /**
     * Static entry point so callers need no instance; the download and show calls do nothing until
     * it has built the ad objects.
     */
    public static void createAdsStatic(String bannerID, String interstitialID, String[] testDevices, int numberDevices) {
        if (s_listener != null) {
            s_listener.createAds(bannerID, interstitialID, testDevices, numberDevices);
            Log.d(TAG, "ads ads success to call createAds");
        } else {
            Log.d(TAG, "ads ads fail to call createAds");
        }
    }

    /**
     * Copies the first numberDevices entries, so numberDevices must not exceed testDevices.length;
     * otherwise an ArrayIndexOutOfBoundsException is thrown before any ad is built. For example,
     * three IDs with numberDevices 2 keep only the first two.
     */
    private void createAds(String bannerID, String interstitialID, String[] testDevices, int numberDevices) {
        mBannerID = bannerID;
        mInterstitialID = interstitialID;
        mTestDevices.clear();

        for (int i = 0; i < numberDevices; ++i) {
            mTestDevices.add(testDevices[i]);
        }

        // Each ad object is built only if absent, so a repeated call keeps the existing objects,
        // and those objects keep the unit IDs they were first given even though the static IDs
        // change.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (interstitial == null) {
                    interstitial = new InterstitialAd(mActivity);
                    interstitial.setAdUnitId(mInterstitialID);
                    // The instance is the interstitial's listener, so the onAd overrides below
                    // report interstitial events.
                    interstitial.setAdListener(s_listener);
                    Log.d(TAG, "ads ads Created interstitials ");
                }

                if (s_listener.adView == null) {
                    s_listener.adView = new AdView(s_listener.mActivity);
                    s_listener.adView.setAdSize(AdSize.SMART_BANNER);
                    s_listener.adView.setAdUnitId(mBannerID);
                    // A separate listener sends banner events to the onBanner natives rather than
                    // to the interstitial ones.
                    s_listener.adView.setAdListener(new AdListener() {

                        public void onAdLoaded() {
                            Log.d(TAG, "ads ads onBannerLoaded");
                            onBannerLoaded();
                        }

                        public void onAdFailedToLoad(int errorCode) {
                            Log.d(TAG, "ads ads onBannerFailedToLoad");
                            onBannerFailedToLoad();
                        }

                        public void onAdOpened() {
                            Log.d(TAG, "ads ads onBannerOpened");
                            onBannerOpened();
                        }

                        public void onAdClosed() {
                            Log.d(TAG, "ads ads onBannerClosed");
                            onBannerClosed();
                        }

                        public void onAdLeftApplication() {
                            Log.d(TAG, "ads ads onBannerLeftApplication");
                            onBannerLeftApplication();
                        }
                    });

                    // Places the banner at the bottom of the parent, centered.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    // If the add fails, for example because the layout is null, the failure is
                    // only logged. adView stays set, so later calls still treat the banner as
                    // created.
                    try {
                        Log.d(TAG, "ads ads Add ads view 0");
                        s_listener.relativeLayout.addView(s_listener.adView, params);
                    } catch (Exception e) {
                        Log.d(TAG, "ads ads Ads view exception " + e.getMessage());
                    }
                    Log.d(TAG, "ads ads Created banner");

                }
                
            }
        });
    }

    public static void removeAdsStatic() {
        if (s_listener != null) {
            s_listener.removeAds();
            Log.d(TAG, "ads ads success to call removeAds");
        } else {
            Log.d(TAG, "ads ads fail to call removeAds");
        }
    }

    /**
     * The view is hidden, destroyed and taken out of the layout. Nulling both references lets the
     * next createAds build fresh ones, but the interstitial is cleared only when a banner existed.
     */
    private void removeAds() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (s_listener.adView != null) {
                    Log.d(TAG, "ads ads Removed ads");
                    // The banner is hidden before it is destroyed, so it stops showing even when a
                    // null layout skips the removeView step.
                    s_listener.adView.setVisibility(View.INVISIBLE);
                    s_listener.adView.destroy();
                    if (s_listener.relativeLayout != null) {
                        s_listener.relativeLayout.removeView(s_listener.adView);
                    }
                    s_listener.adView = null;
                    s_listener.interstitial = null;
                }
            }
        });
    }

    /**
     * This hook and the two below act on the banner only and leave the interstitial alone.
     * onDestroy keeps adView set, so a later removeAds destroys the same view again.
     */
    public void onDestroy() {
        Log.d(TAG, "ads ads onDestroy 1");
        if (adView != null) {
            adView.destroy();
            Log.d(TAG, "ads ads onDestroy 1");
        }
    }

    public void onPause() {
        if (adView != null) {
            adView.pause();
            Log.d(TAG, "ads ads onPause");
        }
    }

    public void onResume() {
        if (adView != null) {
            adView.resume();
            Log.d(TAG, "ads ads onResume");
        }
    }

    public static void downloadInterstitialStatic() {
        if (s_listener != null) {
            Log.d(TAG, "ads ads sucess to call downloadInterstitial");
            s_listener.downloadInterstitial();
        } else {
            Log.d(TAG, "ads ads fail to call downloadInterstitial");
        }
    }

    /**
     * Loads nothing while there is no interstitial, before createAds or after removeAds.
     */
    private void downloadInterstitial() {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Log.d(TAG, "ads ads Download inerstitials");
                AdRequest.Builder builder = new AdRequest.Builder();
                // The emulator is always added as a test device, and the configured IDs follow it,
                // both here and for banners.
                builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);

                for (int i = 0; i < mTestDevices.size(); ++i) {
                    builder.addTestDevice(mTestDevices.get(i));
                }

                AdRequest adRequest = builder.build();
                // The request is built even when there is no interstitial, and is then discarded.
                if (interstitial != null) {
                    interstitial.loadAd(adRequest);
                }

            }
        });
    }

    public static void showInterstitialStatic() {
        if (s_listener != null) {
            s_listener.showInterstitial();
            Log.d(TAG, "ads ads sucess to call showInterstitial");
        } else {
            Log.d(TAG, "ads ads fail to call showInterstitial");
        }
    }

    private void showInterstitial() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "ads ads showInterstitial 1");
                // Showing is skipped unless loading has finished, so a call made before
                // onInterstitialLoaded arrives has no effect.
                if (s_listener.interstitial != null && s_listener.interstitial.isLoaded()) {
                    Log.d(TAG, "ads ads showInterstitial 2");
                    s_listener.interstitial.show();
                }
            }
        });
    }

    public static void hideInterstitialStatic() {
        if (s_listener != null) {
            s_listener.hideInterstitial();
            Log.d(TAG, "ads ads success to call hideInterstitial");
        } else {
            Log.d(TAG, "ads ads fail to call hideInterstitial");
        }
    }

    private void hideInterstitial() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (s_listener.interstitial != null && s_listener.interstitial.isLoaded()) {
                    Log.d(TAG, "ads ads hideInterstitial");
                }
            }
        });
    }

    public static void downloadBannerStatic() {
        if (s_listener != null) {
            s_listener.downloadBanner();
            Log.d(TAG, "ads ads success to call downloadBanner");
        } else {
            Log.d(TAG, "ads ads fail to call downloadBanner");
        }
    }

    /**
     * Any exception is swallowed here, including the NullPointerException thrown when no banner
     * exists, so calling this before createAds or after removeAds does nothing.
     */
    private void downloadBanner() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "ads ads download banner");
                    AdRequest.Builder builder = new AdRequest.Builder();
                    builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);

                    for (int i = 0; i < mTestDevices.size(); ++i) {
                        builder.addTestDevice(mTestDevices.get(i));
                    }

                    AdRequest adRequest = builder.build();
                    s_listener.adView.loadAd(adRequest);

                } catch (Exception e) {

                }
            }
        });
    }

    public static void showBannerStatic() {
        if (s_listener != null) {
            s_listener.showBanner();
            Log.d(TAG, "ads ads success to call showBanner");
        } else {
            Log.d(TAG, "ads ads fail to call showBanner");
        }
    }

    /**
     * Only visibility changes, so between hide and show the banner stays in the layout and keeps
     * its loaded ad.
     */
    private void showBanner() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (s_listener.adView != null) {
                        Log.d(TAG, "ads ads showBanner");
                        s_listener.adView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    public static void hideBannerStatic() {
        if (s_listener != null) {
            Log.d(TAG, "ads ads hideBanner sucessfully");
            s_listener.hideBanner();
        } else {
            Log.d(TAG, "ads ads hideBanner failed");
        }
        
    }

    private void hideBanner() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (s_listener.adView != null) {
                    Log.d(TAG, "ads ads hideBanner");
                    s_listener.adView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * These overrides receive only interstitial events, because the banner has its own listener.
     * Each one logs and passes the event to its native counterpart, and onAdFailedToLoad drops the
     * error code.
     */
    public void onAdLoaded() {
        Log.d(TAG, "ads ads onInterstitialLoaded");
        onInterstitialLoaded();
    }

    public void onAdFailedToLoad(int errorCode) {
        Log.d(TAG, "ads ads onInterstitialFailedToLoad");
        onInterstitialFailedToLoad();
    }

    public void onAdOpened() {
        Log.d(TAG, "ads ads onInterstitialOpened");
        onInterstitialOpened();
    }

    public void onAdClosed() {
        Log.d(TAG, "ads ads onInterstitialClosed");
        onInterstitialClosed();
    }

    public void onAdLeftApplication() {
        Log.d(TAG, "ads ads onInterstitialLeftApplication");
        onInterstitialLeftApplication();
    }

    /**
     * These methods are declared native, so the library that implements them must be loaded before
     * any ad event arrives; otherwise the call throws UnsatisfiedLinkError.
     */
    private static native void onInterstitialLoaded();

    private static native void onInterstitialFailedToLoad();

    private static native void onInterstitialOpened();

    private static native void onInterstitialClosed();

    private static native void onInterstitialLeftApplication();

    /**
     * The banner counterparts are called only from the anonymous listener that createAds attaches
     * to the banner.
     */
    private static native void onBannerLoaded();

    private static native void onBannerFailedToLoad();

    private static native void onBannerOpened();

    private static native void onBannerClosed();

    private static native void onBannerLeftApplication();

}
