/*
 * A settings row whose whole surface drives one switch inflated from a layout. Touches anywhere on
 * the row are forwarded to that switch. The checked state and its listener are read and set
 * through the switch. setChecked changes the state without firing the listener, while toggles by
 * the user do fire it.
 */
package com.zentania.newsflash.common.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.zentania.celebs.R;

public class SwitchItem extends SettingsItem {

    /**
     * Kept so setChecked can reattach the listener after its silent update.
     */
    CompoundButton.OnCheckedChangeListener checkedChangeListener;


    public SwitchItem(Context context) {
        super(context);
    }

    public SwitchItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public SwitchItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    protected void init(AttributeSet attrs) {
        // Inflation comes before super.init so the switch is already in the hierarchy when the
        // base setup runs.
        inflate(getContext(), R.layout.switch_item, this);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Moving the event to (0,0) puts every touch inside the switch's own coordinates,
                // so a tap anywhere on the row reaches the switch as a tap on itself; returning
                // true consumes it for the row.
                event.setLocation(0f, 0f);
                findViewById(R.id.btnSwitch).onTouchEvent(event);
                return true;
            }
        });

        // With saving disabled, the framework does not restore the switch's checked value from
        // saved instance state.
        findViewById(R.id.btnSwitch).setSaveEnabled(false);

        super.init(attrs);
    }


    public boolean isChecked() {
        return ((SwitchCompat) findViewById(R.id.btnSwitch)).isChecked();
    }

    /**
     * The listener is detached before the change and restored from the stored field afterwards, so
     * a programmatic change reports nothing.
     */
    public void setChecked(boolean checked) {
        ((SwitchCompat) findViewById(R.id.btnSwitch)).setOnCheckedChangeListener(null);
        ((SwitchCompat) findViewById(R.id.btnSwitch)).setChecked(checked);
        ((SwitchCompat) findViewById(R.id.btnSwitch)).setOnCheckedChangeListener(checkedChangeListener);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        this.checkedChangeListener = checkedChangeListener;
        ((SwitchCompat) findViewById(R.id.btnSwitch)).setOnCheckedChangeListener(checkedChangeListener);
    }
}
