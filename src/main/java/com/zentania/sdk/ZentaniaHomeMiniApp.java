package com.zentania.sdk;

import android.content.Context;
import android.content.Intent;

/**
 * ZentaniaHomeMiniApps carry a white list filter for the home screen.
 */
public class ZentaniaHomeMiniApp extends ZentaniaMiniApp {

    /**
     * Replaces any existing filter list with a white list holding only the home screen entry.
     */
    private void applyHomeFilter() {

        ZentaniaApplicationFilterList.WhiteList filterList = new ZentaniaApplicationFilterList.WhiteList();
        filterList.addFilter(ZentaniaApplicationFilterList.CONTEXTUAL_HOME_SCREEN);
        this.filterList = filterList;

    }

    /**
     * Creates a ZentaniaHomeMiniApp with an Intent and an Application context.
     * @param context The application context
     * @param activity The activity to launch from the mini app
     */
    public ZentaniaHomeMiniApp(Context context, Intent activity) {

        super(context, activity, 6);
        applyHomeFilter();

    }

    /**
     * Creates a ZentaniaHomeMiniApp with a class name and an Application context.
     * @param context The application context
     * @param activity The class name of the activity to launch
     */
    public ZentaniaHomeMiniApp(Context context, String activity) {

        super(context, activity, 6);
        applyHomeFilter();

    }

    /**
     * Creates a ZentaniaHomeMiniApp with a class and an Application context.
     * @param context The application context
     * @param activity The class of the activity to launch
     */
    public ZentaniaHomeMiniApp(Context context, Class<?> activity) {

        super(context, activity, 6);
        applyHomeFilter();

    }

    /**
     * Leaves the filter list and intent unset.
     */
    ZentaniaHomeMiniApp() {}

    /**
     * Creates a HomeMiniApp instance, copying all the properties from app.
     * @param app The mini app to copy properties from
     */
    /*package*/ ZentaniaHomeMiniApp(ZentaniaMiniApp app) {

        // Copies the source app's filter list as is; the home filter is not applied again.
        super(app);

    }

    /**
     * Sets whether the user may dismiss this mini app.
     */
    public void allowUserToDismiss(boolean allow) {

        // The base default is true, so the user may dismiss unless this is set to false.
        userDismissible = allow;

    }

}
