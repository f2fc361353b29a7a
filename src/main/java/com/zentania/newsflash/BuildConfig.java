package com.zentania.newsflash;

public final class BuildConfig {
    public static final String applicationId = null;
    public static final String[] localeOverrides = new String[0];
    public static final String[] supportedLocales = new String[]{"iw"};
}
