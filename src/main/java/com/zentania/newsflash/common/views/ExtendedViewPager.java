package com.zentania.newsflash.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The {@link ExtendedViewPager} is a {@link ViewPager} with the ability to allow the user to enable/disable its swiping.
 */
public class ExtendedViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * While disabled, touches are neither intercepted nor consumed, so children and parents still
     * receive them.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (pagingEnabled) {
            return super.onTouchEvent(ev);
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (pagingEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }

    /**
     * Set the paging as enabled or disabled.
     *
     * @param enabled Whether the paging needs to be enabled.
     */
    public void setPagingEnabled(boolean enabled) {
        // Takes effect from the next touch event; it does not interrupt a page change that is
        // already settling.
        this.pagingEnabled = enabled;
    }
}
