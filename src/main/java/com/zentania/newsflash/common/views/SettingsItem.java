/*
 * Horizontal or vertical settings row whose label text comes from the first attribute of the
 * SettingsItem styleable. init reads that string, recycles the attribute array and puts the text
 * on the child with the label id, so subclasses must add that child before calling it, as
 * ButtonItem does. The context-only constructor skips init. setText and setSeparatorVisibility
 * look their child up again on every call.
 */
package com.zentania.newsflash.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.zentania.newsflash.R;

public class SettingsItem extends LinearLayout {

    public SettingsItem(Context context) {
        super(context);
    }

    public SettingsItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SettingsItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public SettingsItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    protected void init(AttributeSet attrs) {
        String text;
        TypedArray arr = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.SettingsItem, 0, 0);
        {
            try {
                // Index 0 is the first attribute of the SettingsItem styleable; the string is null
                // when it is not set.
                text = arr.getString(0);
            } finally {
                // Recycled in finally, so the array is returned even if reading fails.
                arr.recycle();
            }
        }
        // findViewById returns null when no child has this id, so calling init without the label
        // inflated fails here.
        AppCompatTextView label = findViewById(com.zentania.celebs.R.id.label);
        label.setText(text);
    }

    public void setText(CharSequence text) {
        AppCompatTextView label = findViewById(com.zentania.celebs.R.id.label);
        label.setText(text);
    }

    public void setSeparatorVisibility(int visibility) {
        findViewById(com.zentania.celebs.R.id.separator).setVisibility(visibility);
    }
}
