package com.zentania.sdk;

import android.content.Context;

/** External interface for crash reporting
 *  of Zentania SDK.
 */
public class WReporting extends CrashReporter {

    /**
     * Reports the given exception.
     * @param context Android context
     * @param exception pass the exception to be tracked
     */
    public static void sendZentaniaCrash(final Context context , final Exception exception){
        // The exception goes through the non-fatal path inherited from CrashReporter.
        reportNonFatal(context, exception);
    }


}
