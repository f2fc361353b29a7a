/*
 * Makes RadioButtons anywhere in a view tree mutually exclusive, even when they have different
 * parents. collectRadioButton walks the tree depth first, records each button in the order it
 * finds them, and installs a listener on each one. When a button becomes checked, the listener
 * unchecks all the others and then notifies the optional external listener. Indexes used by
 * setChecked, getCheckedIndex and getChildAt follow that discovery order.
 */
package com.zentania.newsflash.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

public class RadioButtonGroup {
    private List<RadioButton> radioButtons;
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;

    public RadioButtonGroup() {
        radioButtons = new ArrayList<RadioButton>();
    }

    public static RadioButtonGroup groupAllChildRadioButtons(ViewGroup viewGroup) {
        RadioButtonGroup radioButtonGroup = new RadioButtonGroup();
        radioButtonGroup.collectRadioButton(viewGroup);
        return radioButtonGroup;
    }

    public void collectRadioButton(ViewGroup viewGroup) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = viewGroup.getChildAt(i);
            // A ViewGroup is descended only if it has children, so empty containers are skipped.
            // RadioButton is not a ViewGroup, so it always reaches the second branch.
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildCount() > 0) {
                collectRadioButton((ViewGroup) child);
            } else if (child instanceof RadioButton) {
                final RadioButton rb = ((RadioButton) child);
                radioButtons.add(rb);
                // This replaces any listener already set on the button.
                rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // Unchecking other buttons makes their listeners fire with false. Those
                        // calls are ignored here, so there is no recursion and the external
                        // listener hears only about the newly checked button.
                        if (isChecked) {
                            processRadioButtonClick(compoundButton);
                            if(checkedChangeListener != null)
                                checkedChangeListener.onCheckedChanged(compoundButton, isChecked);
                        }
                    }
                });
            }
        }
    }

    private void processRadioButtonClick(CompoundButton buttonView) {
        for (RadioButton radioButton : radioButtons) {
            if (radioButton != buttonView) {
                radioButton.setChecked(false);
            }
        }
    }

    /**
     * Clearing first means that passing value false leaves no button checked. Passing true
     * triggers the listener above, which also notifies the external listener. An index outside 0
     * to getChildCount()-1 throws IndexOutOfBoundsException.
     */
    public void setChecked(int index, boolean value) {
        clearCheck();
        radioButtons.get(index).setChecked(value);
    }

    /**
     * Returns the first checked button in discovery order, or -1 when none is checked, for example
     * on an empty group.
     */
    public int getCheckedIndex() {
        int childCount = radioButtons.size();
        for (int i = 0; i < childCount; i++) {
            if (radioButtons.get(i).isChecked()) {
                return i;
            }
        }
        return -1;
    }

    public RadioButton getChecked() {
        int index = getCheckedIndex();
        if(index >= 0) {
            return radioButtons.get(index);
        }
        return null;
    }

    public Object getCheckedTag() {
        RadioButton checked = getChecked();
        return checked != null ? checked.getTag() : null;
    }

    public void clearCheck() {
        for (RadioButton radioButton : radioButtons) {
            radioButton.setChecked(false);
        }
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        this.checkedChangeListener = checkedChangeListener;
    }

    public int  getChildCount() {
        return radioButtons.size();
    }

    public RadioButton getChildAt(int index) {
        return radioButtons.get(index);
    }
}
