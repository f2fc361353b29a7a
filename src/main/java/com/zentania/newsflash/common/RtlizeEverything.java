package com.zentania.newsflash.common;

import android.view.View;
import android.view.ViewGroup;

/**
 * Lays a view, and with recursive its whole tree, out right to left.
 */
public class RtlizeEverything {

    public static void rtlize(View view, boolean recursive) {
        if (view == null) {
            return;
        }
        view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        view.setTextDirection(View.TEXT_DIRECTION_RTL);
        if (recursive && view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                rtlize(group.getChildAt(i), true);
            }
        }
    }
}
