/*
 * Stand-in for Google's AdMob SDK (an ad service, not rebuilt here): an ad request. There is no
 * ad server, so a load succeeds whenever an ad unit id is set.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "emulator";

    /**
     * The code that onAdFailedToLoad gets for a request that can't be served, such as one with no
     * ad unit id.
     */
    static final int ERROR_CODE_INVALID_REQUEST = 1;

    private AdRequest() {
    }

    /**
     * Reports the load to the listener and tells whether it succeeded.
     */
    boolean load(String adUnitId, AdListener listener) {
        if (adUnitId == null || adUnitId.isEmpty()) {
            listener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
            return false;
        }
        listener.onAdLoaded();
        return true;
    }

    public static final class Builder {

        /**
         * Test devices only tell the ad server to send test ads, and there is no ad server here.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
