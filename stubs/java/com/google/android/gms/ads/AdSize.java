/*
 * Stand-in for the Google Mobile Ads banner sizes (see AdView): only the two sizes the app names.
 */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize FULL_BANNER = new AdSize();
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
