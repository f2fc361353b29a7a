// Stand-in for an internal type of play-services-gcm (not served by a registry): the type of zzm's
// unset field.
package com.google.android.gms.internal.gcm;

public class zzw {
}
