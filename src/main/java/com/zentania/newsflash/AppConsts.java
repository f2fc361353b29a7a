/*
 * Holds the appKey constant, which is set to null.
 */
package com.zentania.newsflash;

public final class AppConsts {
    public static final String appKey = null;
}
