/*
 * Exposes BaseSwitchButton under a public SDK name; the three constructors match the standard
 * Android view constructors, and the switch methods only delegate to the base class.
 */
package com.zentania.sdk;

import android.content.Context;
import android.util.AttributeSet;

public class WSwitchBtn extends BaseSwitchButton {

    public WSwitchBtn(Context context) {
        super(context);
    }

    public WSwitchBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WSwitchBtn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setSwitch(boolean on) {
        super.setSwitch(on);
    }

    @Override
    public boolean isSwitchedOn() {
        return super.isSwitchedOn();
    }
}
