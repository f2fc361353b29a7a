// Stand-in for an internal class of play-services-gcm (not served by a registry): zzg's default zzf.
package com.google.android.gms.internal.gcm;

class zzi implements zzf {
}
