/*
 * Declares a lookup from a string to a zzo that may return null.
 */
package com.google.android.gms.internal.gcm;

import javax.annotation.Nullable;

public interface zzl {
    @Nullable
    zzo zzl(String s);
}
