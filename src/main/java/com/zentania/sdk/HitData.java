package com.zentania.sdk;

/**
 * One analytics hit waiting in the HitDispatcher queue. The type is one of HitParams.HitType; the
 * other fields are filled by AnalyticsTracker and read when the hit is posted.
 */
class HitData {
    String type;
    String category;
    String action;
    String label;
    String screenName;
    String exceptionDescription;
    boolean fatal;
    String appName;
    long timestamp;
    String orientation;
    String appVersion;
    String sdkVersion;
}
