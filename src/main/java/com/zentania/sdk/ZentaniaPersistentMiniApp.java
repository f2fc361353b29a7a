package com.zentania.sdk;

import android.content.Context;
import android.content.Intent;

/**
 * ZentaniaPersistentMiniApps are not dismissible by the user unless
 * allowUserToDismiss(true) is called.
 */
public final class ZentaniaPersistentMiniApp extends ZentaniaMiniApp {

    /**
     * Creates a ZentaniaPersistentMiniApp with an Intent and an Application context.
     * @param context The application context
     * @param activity The activity to launch from the mini app
     */
    public ZentaniaPersistentMiniApp(Context context, Intent activity) {

        // userDismissible is cleared after the base constructor, which leaves it true.
        super(context, activity, 3);
        userDismissible = false;

    }

    /**
     * Creates a ZentaniaPersistentMiniApp with a class name and an Application context.
     * @param context The application context
     * @param activity The class name of the activity to launch
     */
    public ZentaniaPersistentMiniApp(Context context, String activity) {

        super(context, activity, 3);
        userDismissible = false;

    }

    /**
     * Creates a ZentaniaPersistentMiniApp with a class and an Application context.
     * @param context The application context
     * @param activity The class of the activity to launch
     */
    public ZentaniaPersistentMiniApp(Context context, Class<?> activity) {

        super(context, activity, 3);
        userDismissible = false;

    }

    /**
     * The empty constructor keeps the base default, so this instance stays user-dismissible.
     */
    ZentaniaPersistentMiniApp() {

    }

    /**
     * Creates a PersistentMiniApp instance, copying all the properties from app.
     * @param app The mini app to copy properties from
     */
    /*package*/ ZentaniaPersistentMiniApp(ZentaniaMiniApp app) {

        // Keeps the dismissibility of the source app instead of forcing it to false.
        super(app);

    }

    /**
     * Sets a copy of the given ZentaniaApplicationFilterList as this mini app's filter list.
     * @param filterList the list of application filters
     */
    public void setFilterList(ZentaniaApplicationFilterList filterList) {

        try {
            // If the no-arg constructor fails, the assignment never happens and the previous
            // filter list stays in place. A null argument throws NullPointerException.
            this.filterList = filterList.getClass().newInstance();
            this.filterList.mode = filterList.mode;
            // Entries are copied into the new list, so later changes to the argument do not affect
            // this mini app.
            for (String filter : filterList.filters) {
                this.filterList.filters.add(filter);
            }
        } catch (IllegalAccessException e) {
            // ignore
        } catch (InstantiationException e) {
            // ignore
        }

    }

    /**
     * Find if this mini app has a filter list or not
     * @return true if the mini app has a non-empty filter list, false otherwise
     */
    public boolean hasFilter() {

        // An empty filter list counts as no filter.
        return (this.filterList != null && this.filterList.filters != null && !this.filterList.filters.isEmpty());

    }

    /**
     * Sets whether the user may dismiss this mini app.
     */
    public void allowUserToDismiss(boolean allow) {
        userDismissible = allow;
    }

}
