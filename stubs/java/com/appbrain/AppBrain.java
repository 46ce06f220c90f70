/*
 * Stand-in for the AppBrain SDK's start-up call (see AppBrainBanner): there is nothing to start.
 */
package com.appbrain;

import android.content.Context;

public final class AppBrain {
    private AppBrain() {
    }

    public static void init(Context context) {
    }
}
