// Stand-in for the Firebase Dynamic Links short-link result: the short link the shortLinks endpoint
// answered.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public interface ShortDynamicLink {

    Uri getShortLink();

    interface Suffix {
        int UNGUESSABLE = 1;
        int SHORT = 2;
    }
}
