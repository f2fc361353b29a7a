/*
 * Fixed constants for a release build of this library. Debug and three feature flags are off, and
 * LIBRARY_PACKAGE_NAME is kept as a deprecated alias of APPLICATION_ID.
 */
package com.zentania.sdk;

public final class AppBuildInfo {

    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "com.zentania.sdk";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";

    public static final boolean FEATURE_FLAG_H = false;
    public static final boolean FEATURE_FLAG_I = false;
    public static final boolean FEATURE_FLAG_J = false;

    @Deprecated
    public static final String LIBRARY_PACKAGE_NAME = APPLICATION_ID;

}
