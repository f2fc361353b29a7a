/*
 * Gathers the SDK's shared constants in one class that cannot be instantiated: numeric limits, an
 * action name, a content URI, and nested groups of intent actions, process suffixes, preference
 * keys, extra keys, fixed folder ids and message types. getProcessName builds a process name from
 * the calling package. Changing any string or number here changes the value on both sides of every
 * lookup, intent or stored key that uses it. The nested groups are inner classes, but their fields
 * are compile-time constants, so they are read through the class name without any instance.
 */
package com.zentania.sdk;

import android.content.Context;
import android.net.Uri;

final class SdkConstants {

    /**
     * NO_SELECTION and NO_OFFSET are both zero.
     */
    static final int RETRY_LIMIT = 10;
    static final int BATCH_SIZE = 50;
    static final int PAGE_SIZE = 25;
    static final int NO_SELECTION = 0;
    static final int NO_OFFSET = 0;
    static final String ACTION_NAME = "com.zentania.sdk.ZENTANIA_ACTION";
    /**
     * The URI is parsed once when the class loads, so every use shares the same Uri object.
     */
    static final Uri BOOKMARKS_URI = Uri.parse("content://com.android.chrome.browser/bookmarks");

    private SdkConstants() {
    }

    /**
     * The result is the package name with ":com.zentania.sdk" appended, for example
     * "app.pkg:com.zentania.sdk".
     */
    static String getProcessName(Context context) {
        return context.getPackageName() + ":com.zentania.sdk";
    }

    final class IntentActions {
        /**
         * Most actions carry the package prefix. BIND_UI_SERVICE and ZENTANIA_SHOW are bare
         * strings, so they must match exactly wherever they are compared.
         */
        final static String ACTION_AAB_1 = "com.zentania.sdk.aab1";
        final static String ACTION_AAB_2 = "com.zentania.sdk.aab2";
        final static String ACTION_AAB_3 = "com.zentania.sdk.aab3";
        final static String ACTION_BIND_UI_SERVICE = "BIND_UI_SERVICE";
        final static String ACTION_ZENTANIA_SHOW = "ZENTANIA_SHOW";
        final static String ACTION_USER_REMOVED_MINI_APP = "com.zentania.sdk.USER_REMOVED_MINI_APP";
        static final String ACTION_TRB_1 = "com.zentania.sdk.trb1";
        static final String ACTION_TRB_2 = "com.zentania.sdk.trb2";
        static final String ACTION_TRB_3 = "com.zentania.sdk.trb3";
        static final String ACTION_TRB_4 = "com.zentania.sdk.trb4";
        static final String ACTION_TCC_1 = "com.zentania.sdk.tcc1";
        static final String ACTION_TCC_2 = "com.zentania.sdk.tcc2";
        static final String ACTION_TCC_3 = "com.zentania.sdk.tcc3";

        private IntentActions() {
        }
    }

    final class UiServiceProcess {
        /**
         * A suffix with a leading colon. Android treats that form in a process name as a process
         * private to the app.
         */
        final static String UI_SERVICE_SUFFIX = ":UIService";

        private UiServiceProcess() {
        }
    }

    final class ContextServiceProcess {
        /**
         * Has the same colon form as UI_SERVICE_SUFFIX, which keeps the two process names
         * distinct.
         */
        final static String CONTEXT_SERVICE_SUFFIX = ":ContextService";

        private ContextServiceProcess() {
        }
    }

    final class SettingsFolder {
        /**
         * The id and parent id are the same negative value, as in SearchFolder, so the folder is
         * recorded as its own parent.
         */
        static final long SETTINGS_FOLDER_ID = -1001L;
        static final long SETTINGS_PARENT_ID = -1001L;
        static final String SETTINGS_TITLE = "Settings";
    }

    final class UiPrefKeys {
        /**
         * Short, unprefixed keys; they must stay distinct from SessionPrefKeys if both are stored
         * in the same preferences.
         */
        final static String UI_PREF_1 = "uiprf1";
        final static String UI_PREF_2 = "uiprf2";
        final static String UI_PREF_3 = "uiprf3";
        final static String UI_PREF_4 = "uiprf4";
        final static String UI_PREF_5 = "uiprf5";

        private UiPrefKeys() {
        }
    }

    final class SessionPrefKeys {
        final static String SESSION_PREF_1 = "sprf1";
        final static String SESSION_PREF_2 = "sprf2";
        final static String SESSION_PREF_3 = "sprf3";

        private SessionPrefKeys() {
        }
    }

    final class SearchFolder {
        /**
         * Both ids are -1, which differs from the settings folder's -1001, so the two folders can
         * be told apart by id alone.
         */
        static final long SEARCH_FOLDER_ID = -1L;
        static final long SEARCH_PARENT_ID = -1L;
        static final String SEARCH_TITLE = "Search";
    }

    final class ModeFlag {
        /**
         * The only mode value defined here.
         */
        final static int MODE_DEFAULT = 1;
    }

    final class AppIdExtras {
        /**
         * Keyed with the package prefix so that it does not clash with extras that other apps put
         * in the same Intent.
         */
        static final String APP_ID_EXTRA = "com.zentania.sdk.APP_ID";

        private AppIdExtras() {
        }
    }

    final class ExtraKeys {
        final static String CONTEXT_PACKAGE_KEY = "com.zentania.sdk.contextPackage";
        final static String CONTEXT_URL_KEY = "com.zentania.sdk.contextUrl";
        /**
         * The numbered keys share the package prefix so they do not collide in a shared Bundle.
         * AnalyticsDispatcher.sendEventId stores the event's appId as a long under EXTRA_P1.
         */
        final static String EXTRA_P1 = "com.zentania.sdk.p1";
        final static String EXTRA_P2 = "com.zentania.sdk.p2";
        final static String EXTRA_P3 = "com.zentania.sdk.p3";
        final static String EXTRA_P4 = "com.zentania.sdk.p4";
        final static String EXTRA_P5 = "com.zentania.sdk.p5";
        final static String EXTRA_P6 = "com.zentania.sdk.p6";
        final static String EXTRA_P7 = "com.zentania.sdk.p7";
        final static String EXTRA_P8 = "com.zentania.sdk.p8";
        final static String EXTRA_P9 = "com.zentania.sdk.p9";
        final static String EXTRA_P10 = "com.zentania.sdk.p10";
        final static String EXTRA_P11 = "com.zentania.sdk.p11";
        final static String EXTRA_P12 = "com.zentania.sdk.p12";
        final static String EXTRA_P13 = "com.zentania.sdk.p13";
        final static String EXTRA_P14 = "com.zentania.sdk.p14";
        final static String EXTRA_P15 = "com.zentania.sdk.p15";
        final static String EXTRA_P16 = "com.zentania.sdk.p16";
        final static String EXTRA_P17 = "com.zentania.sdk.p17";
        final static String EXTRA_P18 = "com.zentania.sdk.p18";
        final static String EXTRA_P19 = "com.zentania.sdk.p19";
        final static String EXTRA_P20 = "com.zentania.sdk.p20";
        final static String EXTRA_P21 = "com.zentania.sdk.p21";
        final static String EXTRA_P22 = "com.zentania.sdk.p22";
        final static String EXTRA_P23 = "com.zentania.sdk.p23";
        final static String EXTRA_P24 = "com.zentania.sdk.p24";
        final static String EXTRA_P25 = "com.zentania.sdk.p25";
        final static String EXTRA_P26 = "com.zentania.sdk.p26";
        final static String EXTRA_P27 = "com.zentania.sdk.p27";
        final static String EXTRA_P28 = "com.zentania.sdk.p28";
        final static String EXTRA_P29 = "com.zentania.sdk.p29";
        final static String EXTRA_P30 = "com.zentania.sdk.p30";
        final static String EXTRA_P31 = "com.zentania.sdk.p31";
        final static String EXTRA_P32 = "com.zentania.sdk.p32";
        final static String EXTRA_P33 = "com.zentania.sdk.p33";
        final static String EXTRA_P34 = "com.zentania.sdk.p34";
        final static String EXTRA_P35 = "com.zentania.sdk.p35";
        final static String EXTRA_P36 = "com.zentania.sdk.p36";
        final static String EXTRA_P37 = "com.zentania.sdk.p37";
        final static String EXTRA_P38 = "com.zentania.sdk.p38";
        final static String EXTRA_P39 = "com.zentania.sdk.p39";
        final static String EXTRA_P40 = "com.zentania.sdk.p40";
        final static String EXTRA_P41 = "com.zentania.sdk.p41";
        final static String EXTRA_P42 = "com.zentania.sdk.p42";
        final static String EXTRA_P43 = "com.zentania.sdk.p43";
        final static String EXTRA_P44 = "com.zentania.sdk.p44";
        final static String EXTRA_P45 = "com.zentania.sdk.p45";
        final static String EXTRA_P46 = "com.zentania.sdk.p46";

        private ExtraKeys() {
        }
    }

    final class MessageType {
        /**
         * The values run from 1 to 5 with no gaps.
         */
        final static int MESSAGE_TYPE_1 = 1;
        final static int MESSAGE_TYPE_2 = 2;
        final static int MESSAGE_TYPE_3 = 3;
        final static int MESSAGE_TYPE_4 = 4;
        final static int MESSAGE_TYPE_5 = 5;
    }

    final class PushPrefKeys {
        /**
         * Unlike UiPrefKeys and SessionPrefKeys, these keys carry the full package prefix.
         */
        final static String PUSH_PREF_KEY_1 = "com.zentania.sdk.pp1";
        final static String PUSH_PREF_KEY_2 = "com.zentania.sdk.pp2";
        final static String PUSH_PREF_KEY_3 = "com.zentania.sdk.pp3";
        final static String PUSH_PREF_KEY_4 = "com.zentania.sdk.pp4";
        final static String PUSH_PREF_KEY_5 = "com.zentania.sdk.pp5";
        final static String PUSH_PREF_KEY_6 = "com.zentania.sdk.pp6";
    }

}
