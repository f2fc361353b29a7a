package com.zentania.sdk;

import android.content.Context;
import android.content.Intent;

/**
 * A {@link ZentaniaMiniApp} that, when built by the public constructors, is not user dismissible,
 * and that can carry an {@link AbstractFilter}.
 * Use {@link #setFilterList(AbstractFilter)} to set the filter.
 */
class MiniAppLauncher
        extends ZentaniaMiniApp {

    public MiniAppLauncher(Context context, String activity) {
        super(context,activity,4);
        // Set after super, so it overrides whatever the superclass constructor chose.
        this.userDismissible = false;
    }

    public MiniAppLauncher(Context context, Class<?> activity) {
        super(context,activity,4);
        this.userDismissible = false;
    }

    public MiniAppLauncher(Context context, Intent intent) {
        super(context,intent,4);
        this.userDismissible = false;
    }

    /**
     * This constructor and the copy constructor leave userDismissible as the superclass sets it.
     */
    MiniAppLauncher() {super();}

    MiniAppLauncher(ZentaniaMiniApp copy) {super(copy);}

    /**
     * Sets the filter list of this mini app.
     *
     * @param filter the filter list to keep
     */
    public void setFilterList(AbstractFilter filter) {
        this.filterList = filter;
    }

    /**
     * Returns true if a non-empty filter has been set via {@link #setFilterList(AbstractFilter)}.
     */
    public boolean hasFilter() {
        // False for a null filter, a null list or an empty list.
        return filterList != null && filterList.filters != null && !filterList.filters.isEmpty();
    }

}
