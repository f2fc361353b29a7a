/*
 * Holds a volatile shared zzf, initially a zzi, and returns it from zzaa().
 */
package com.google.android.gms.internal.gcm;

public final class zzg {
    private static final zzf a = new zzi();
    private static volatile zzf b = a;

    public static zzf zzaa() {
        return b;
    }
}
