package com.zentania.sdk;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds the settings rows of the footer view in code: full screen switch, bubble size, text
 * balloon switch and version. Each view's id comes from ViewIdRegistry by name, so findViewByName
 * can find it.
 */
class SettingsLayout extends LinearLayout {

    SettingsLayout(Context context, ViewGroup parent) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        LinearLayout fullScreenRow = addRow("rowFullScreen");
        addText(fullScreenRow, "tvFullScreen", "Keep bubble in full screen", true);
        addSwitchPlace(fullScreenRow, "tglFullScreen");
        LinearLayout sizeRow = addRow("rowBubbleSize");
        addText(sizeRow, "tvSelectBubbleSize", "Bubble size", true);
        addText(sizeRow, "txtBblSize", "", false);
        LinearLayout balloonRow = addRow("rowHideBalloon");
        addText(balloonRow, "tvHideBalloon", "Hide text balloons", true);
        addSwitchPlace(balloonRow, "tglHideBalloon");
        LinearLayout versionRow = addRow("rowVersion");
        addText(versionRow, "lblVersion", "Version", true);
        addText(versionRow, "tvVersion", "", false);
    }

    private LinearLayout addRow(String name) {
        LinearLayout row = new LinearLayout(getContext());
        row.setId(ViewIdRegistry.getViewId(name));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackgroundColor(Color.WHITE);
        row.setPadding(dpToPx(15), 0, dpToPx(15), 0);
        addView(row, LayoutParams.MATCH_PARENT, dpToPx(55));
        return row;
    }

    private void addText(LinearLayout row, String name, String text, boolean fill) {
        TextView textView = new TextView(getContext());
        textView.setId(ViewIdRegistry.getViewId(name));
        textView.setText(text);
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.addView(textView, new LayoutParams(fill ? 0 : LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, fill ? 1 : 0));
    }

    // Stands in the row until the footer replaces it with its switch.
    private void addSwitchPlace(LinearLayout row, String name) {
        View place = new View(getContext());
        place.setId(ViewIdRegistry.getViewId(name));
        row.addView(place, dpToPx(60), dpToPx(30));
    }

    public int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
    }

    public View findViewByName(String id) {
        Integer viewId;
        return ((viewId = ViewIdRegistry.viewIdsByName.get(id)) != null) ? findViewById(viewId) : null;
    }
}
