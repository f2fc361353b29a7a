/*
 * Swipe-to-refresh layout that lets its owner answer, through a callback, whether the child can
 * still scroll up, which the base layout uses to decide whether a pull-down starts a refresh.
 */
package com.zentania.newsflash.common.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class ExtendedSwipeRefreshLayout extends SwipeRefreshLayout {

    public interface CanChildScrollUpCallback {
        boolean canSwipeRefreshChildScrollUp();
    }

    private CanChildScrollUpCallback canChildScrollUpCallback;

    public void setCanChildScrollUpCallback(CanChildScrollUpCallback canChildScrollUpCallback) {
        this.canChildScrollUpCallback = canChildScrollUpCallback;
    }

    public ExtendedSwipeRefreshLayout(Context context) {
        super(context);
    }

    public ExtendedSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canChildScrollUp() {
        // Without a callback the base class decides; a callback answering true blocks the refresh
        // gesture.
        if (canChildScrollUpCallback != null) {
            return canChildScrollUpCallback.canSwipeRefreshChildScrollUp();
        } else {
            return super.canChildScrollUp();
        }
    }
}
