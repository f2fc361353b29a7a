/*
 * Passes the enabled state to onDone through a post on the ClearablePoster. The state is checked
 * again when the post runs, so a pause() in between cancels the callback unless force() was
 * called, and force() also lets disabled states through.
 */
package com.zentania.sdk;

abstract class ThrottledToggle {
    private ClearablePoster handler;
    private boolean paused;
    private boolean forced;

    ThrottledToggle(ClearablePoster handler) {
        this.handler = handler;
    }

    ThrottledToggle force() {
        forced = true;
        return this;
    }

    void pause() {
        paused = true;
    }

    void setEnabled(boolean value) {
        paused = !value;

        if (forced || !paused) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (forced || !paused) {
                        onDone(!paused);
                    }
                }
            });
        }
    }

    abstract void onDone(boolean isEnabled);
}
