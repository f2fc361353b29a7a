/*
 * Settings row built from the button_item layout, which it inflates into itself before the base
 * init looks up the label and sets its text from the layout attributes.
 */
package com.zentania.newsflash.common.views;

import android.content.Context;
import android.util.AttributeSet;

import com.zentania.celebs.R;

public class ButtonItem extends SettingsItem {

    public ButtonItem(Context context) {
        super(context);
    }

    public ButtonItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ButtonItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init(AttributeSet attrs) {
        // Must run before super.init, because the base init finds the label among this view's
        // children and fails if it is absent.
        inflate(getContext(), R.layout.button_item, this);
        super.init(attrs);
    }
}
