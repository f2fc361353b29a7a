/*
 * A holder of build identifiers that cannot be instantiated, stored as strings, plus ten boolean
 * flags from FLAG_F to FLAG_O. Of these, FLAG_G, FLAG_H and FLAG_J are true and the rest are
 * false.
 */
package com.zentania.sdk;

class SdkInfo {

    private SdkInfo() {
    }

    static final String VERSION_STRING = "0.9.8.721";
    static final String COMMIT_HASH = "8d4b22a192466a1f28d026cfe00c79a526aeb2a7";
    static final String BUILD_NUMBER = "721";
    static final String ANALYTICS_ID = "UA-00000000-0";
    static final String BUILD_TAG = "99a7b6a8";

    static final boolean FLAG_F = false;
    static final boolean FLAG_G = true;
    static final boolean FLAG_H = true;
    static final boolean FLAG_I = false;
    static final boolean FLAG_J = true;
    static final boolean FLAG_K = false;
    static final boolean FLAG_L = false;
    static final boolean FLAG_M = false;
    static final boolean FLAG_N = false;
    static final boolean FLAG_O = false;

}
