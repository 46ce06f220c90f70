/*
 * Holds a map from String keys to Long values plus two numeric settings, a and b, which the
 * constructors fill either from fixed defaults or from their arguments.
 */
package com.google.android.gms.common.a;

import android.support.v4.util.SimpleArrayMap;

public class d {
    private final SimpleArrayMap<String, Long> c;
    private final long a;
    private final int b;

    public d() {
        this.a = 60000L;
        this.b = 10;
        this.c = new SimpleArrayMap<>(this.b);
    }

    public d(int maxSize, long expiryMillis) {
        this.a = expiryMillis;
        this.b = maxSize;
        this.c = new SimpleArrayMap<>();
    }
}
