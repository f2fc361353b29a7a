package com.zentania.sdk;

/**
 * Contains Zentania SDK version info.
 */
public final class ZentaniaSDKInfo {

    /**
     * This is a compile-time constant, so classes that read it compile in the value at build time.
     */
    public static final String ZENTANIA_SDK_VERSION = "0.9.8.721";

    private ZentaniaSDKInfo() {
    }
}
