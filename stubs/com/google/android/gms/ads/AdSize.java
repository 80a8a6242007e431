/*
 * Stand-in for Google's AdMob SDK (an ad service, not rebuilt here): a banner size.
 */
package com.google.android.gms.ads;

public final class AdSize {

    /** As wide as the screen, as high as the screen's size calls for. */
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
