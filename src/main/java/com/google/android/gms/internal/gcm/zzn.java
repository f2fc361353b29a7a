/*
 * Implements the zzl lookup so that every string yields null.
 */
package com.google.android.gms.internal.gcm;

import javax.annotation.Nullable;

final class zzn
implements zzl {
    zzn() {
    }

    @Override
    @Nullable
    public final zzo zzl(String s) {
        return null;
    }
}
