/*
 * Parameter names and the collect endpoint of the Google Analytics Measurement Protocol, which
 * HitDispatcher uses to build its form posts. The HitType values are sent in the "t" parameter.
 */
package com.zentania.sdk;

class HitParams {
    public static final String PROTOCOL_VERSION = "v";
    public static final String TRACKING_ID = "tid";
    public static final String CLIENT_ID = "cid";
    public static final String APP_NAME = "an";
    public static final String APP_VERSION = "av";
    public static final String ANONYMIZE_IP = "aip";
    public static final String SCREEN_RESOLUTION = "sr";
    public static final String HIT_TIME = "ht";
    public static final String QUEUE_TIME = "qt";
    public static final String CACHE_BUSTER = "z";
    public static final String HIT_TYPE = "t";
    public static final String EVENT_CATEGORY = "ec";
    public static final String EVENT_ACTION = "ea";
    public static final String EVENT_LABEL = "el";
    public static final String EVENT_VALUE = "ev";
    /**
     * The screen name for appview hits uses the bare "cd" key, which is separate from the numbered
     * custom dimensions cd1 to cd5.
     */
    public static final String SCREEN_NAME = "cd";
    public static final String SESSION_CONTROL = "sc";
    public static final String SESSION_START = "start";
    public static final String SESSION_END = "end";
    public static final String EXCEPTION_DESCRIPTION = "exd";
    public static final String EXCEPTION_FATAL = "exf";
    public static final String NON_INTERACTION = "ni";
    public static final String USER_LANGUAGE = "ul";
    public static final String CUSTOM_DIMENSION_1 = "cd1";
    public static final String CUSTOM_DIMENSION_2 = "cd2";
    public static final String CUSTOM_DIMENSION_3 = "cd3";
    public static final String CUSTOM_DIMENSION_4 = "cd4";
    public static final String CUSTOM_DIMENSION_5 = "cd5";

    /**
     * HitDispatcher posts every hit's form to this single endpoint.
     */
    public static final String COLLECT_URL
            = "https://www.google-analytics.com/collect";

    private HitParams() {
    }

    /**
     * These are the only three types HitDispatcher knows how to send; flushQueue picks the sender
     * by comparing against them.
     */
    class HitType {
        public static final String EVENT = "event";
        public static final String APPVIEW = "appview";
        public static final String EXCEPTION = "exception";

        private HitType() {
        }
    }
}
