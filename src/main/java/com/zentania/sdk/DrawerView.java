package com.zentania.sdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.PictureDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The sidebar's menu of mini apps: one row per item with its icon, title and a close button. The
 * current item is marked, and an item waiting to be closed is dimmed.
 */
class DrawerView extends FrameLayout {
    interface DrawerCallback {
        void onDismiss();

        void onItemClicked(long id);

        void onItemCloseClicked(long id);
    }

    private static final int ROW_DP = 50;
    private final DrawerCallback callback;
    private final LinearLayout list;
    private ArrayList<AnalyticsEvent> items = new ArrayList<>();
    private AnalyticsEvent currentItem;
    private long highlightedId;

    DrawerView(DrawerCallback callback, Context context) {
        super(context);
        this.callback = callback;
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(0xFFF2F2F2);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    void setItems(ArrayList<AnalyticsEvent> items) {
        this.items = items;
        refreshItems();
    }

    void setCurrentItem(AnalyticsEvent item) {
        currentItem = item;
        refreshItems();
    }

    void highlightItem(long id) {
        highlightedId = id;
        refreshItems();
    }

    void refreshItems() {
        list.removeAllViews();
        for (AnalyticsEvent item : items) {
            if (item != null) {
                list.addView(createRow(item), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(ROW_DP)));
            }
        }
    }

    private View createRow(final AnalyticsEvent item) {
        Context context = getContext();
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackgroundColor(currentItem != null && currentItem.appId == item.appId ? 0xFFDDDDDD : Color.WHITE);
        row.setAlpha(item.appId == highlightedId ? 0.4f : 1f);
        ImageView icon = new ImageView(context);
        icon.setImageBitmap(item.iconBitmap);
        row.addView(icon, dpToPx(ROW_DP), dpToPx(ROW_DP));
        TextView title = new TextView(context);
        title.setText(item.miniApp != null ? item.miniApp.contentTitle : null);
        title.setTextColor(Color.BLACK);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.addView(title, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        ImageView close = new ImageView(context);
        int closeSize = dpToPx(ROW_DP / 3);
        close.setImageDrawable(new PictureDrawable(IconFactory.createCloseIcon(closeSize, closeSize, 0xFF515151,
                CommonUtils.convertDpToPx(2f, context))));
        close.setScaleType(ImageView.ScaleType.CENTER);
        row.addView(close, dpToPx(ROW_DP), dpToPx(ROW_DP));
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onItemClicked(item.appId);
            }
        });
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onItemCloseClicked(item.appId);
            }
        });
        return row;
    }

    void animateIn() {
        list.setAlpha(0f);
        list.animate().alpha(1f).setDuration(OverlayController.SLIDE_DURATION).withEndAction(null);
    }

    void animateOut(Runnable endAction) {
        list.animate().alpha(0f).setDuration(OverlayController.SLIDE_DURATION).withEndAction(endAction);
    }

    void show(float alpha, int gravity) {
        setAlpha(alpha);
        ((LayoutParams) list.getLayoutParams()).gravity = gravity;
        list.requestLayout();
    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
