// Stand-in for an internal type of play-services-gcm (not served by a registry): the type zzg hands out.
package com.google.android.gms.internal.gcm;

public interface zzf {
}
