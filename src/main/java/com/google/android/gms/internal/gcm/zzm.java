/*
 * Exposes a shared zzl backed by zzn, and returns a volatile zzm instance, initially one created
 * here, from zzab().
 */
package com.google.android.gms.internal.gcm;

public final class zzm {
    public final static zzl a = new zzn();
    private final static zzm b = new zzm();
    private static volatile zzw c = null;
    private static volatile zzm d = b;

    protected zzm() {
    }

    public static zzm zzab() {
        return d;
    }
}
