/*
 * Stand-in for the AppBrain SDK's start-up call (see AppBrainBanner): there is nothing to start.
 */
package com.appbrain;

import android.content.Context;

public final class d_2 {
    private d_2() {
    }

    public static void a(Context context) {
    }
}
