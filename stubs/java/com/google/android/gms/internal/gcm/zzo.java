// Stand-in for an internal type of play-services-gcm (not served by a registry): what a zzl lookup finds.
package com.google.android.gms.internal.gcm;

public class zzo {
}
