/*
 * Process-wide ContextWrapper around the application context. The first get call builds it from
 * its argument's application context; later calls ignore their argument and return the same
 * instance.
 */
package com.zentania.newsflash.common;

import android.content.Context;
import android.content.ContextWrapper;

public class ApplicationContext extends ContextWrapper {

    private static ApplicationContext instance;

    private ApplicationContext(Context baseContext) {
        super(baseContext);
    }

    public static synchronized ApplicationContext get(Context baseContext) {
        if (instance == null) {
            instance = new ApplicationContext(baseContext.getApplicationContext());
        }
        return instance;
    }

}
