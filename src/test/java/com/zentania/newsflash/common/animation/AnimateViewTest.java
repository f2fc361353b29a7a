package com.zentania.newsflash.common.animation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnimateViewTest {

    @Test
    public void anAnimationOfAnotherViewLeavesTheFirstOneRunningAndStoppable() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View first = new View(activity), second = new View(activity);
        AnimateView.createAndStart(first, 1000, progress -> { });
        AnimateView.createAndStart(second, 1000, progress -> { });
        assertTrue(AnimateView.isAnimating(first));
        AnimateView.stop(first);
        assertFalse(AnimateView.isAnimating(first));
        assertTrue(AnimateView.isAnimating(second));
    }
}
