/*
 * Public wrapper for MiniAppLauncher; both constructors forward unchanged, one taking a ready
 * native launch intent and the other an activity class.
 */
package com.zentania.sdk;

import android.content.Context;
import android.content.Intent;

public class WZentaniaBrowserMiniApp extends MiniAppLauncher {

    public WZentaniaBrowserMiniApp(final Context anyContext,
                                   final Intent nativeLaunchIntent){

        super(anyContext, nativeLaunchIntent);
    }

    public WZentaniaBrowserMiniApp(final Context anyContext,
                                   final Class<?> nativeLaunchActivity){

        super(anyContext, nativeLaunchActivity);

    }

}
