/*
 * Holds a volatile shared zal, initially a zap, and returns it from zact().
 */
package com.google.android.gms.internal.base;

public final class zan {
    private static final zal a = new zap();
    private static volatile zal b = a;

    public static zal zact() {
        return b;
    }
}
