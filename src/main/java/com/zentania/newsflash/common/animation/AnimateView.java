/*
 * Animates a view frame by frame by reposting a step runnable that reports progress from 0 to 1,
 * computed from elapsed wall-clock time, to a StepCallback. A static map shared by all instances
 * holds the step runnable registered for each view: start adds the entry, the last step or a
 * delayed cleanup removes it, and isAnimating reads it. createAndStart first cancels whatever step
 * is registered for the view.
 */
package com.zentania.newsflash.common.animation;

import android.os.Build;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.zentania.newsflash.common.Utils;
import com.zentania.sdk.WZentaniaHandler;

import java.util.HashMap;

public class AnimateView {
	
	View view;
	Runnable stepRunnable;
	StepCallback callback;
	Interpolator interpolator;
	WZentaniaHandler handler;
		
	public AnimateView(View view) {
		this.view = view;
		interpolator = new LinearInterpolator();
		handler = new WZentaniaHandler();
		// The shared map is created by the first constructor call; before that, static stop and
		// isAnimating treat the null map as no animation.
		if (runnablesByView == null)
			runnablesByView = new HashMap<View, Runnable>();
	}

	public static AnimateView createAndStart(View view, final int duration, StepCallback callback) {
		stop(view);
		
		return new AnimateView(view).start(duration, callback);
	}
	
	private void postOnAnimation(Runnable action) {
		// From Jelly Bean on, the step runs on the next display frame; older versions use a plain
		// post.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.postOnAnimation(action);
		} else {			
			view.post(action);
		}
	}
	
	public AnimateView start(final int duration, StepCallback callback) {
				
		final long startTime = System.currentTimeMillis();
		
		this.callback = callback;
		
		if (view != null) {

			// Cancels a step this instance posted earlier and unregisters the view before the new
			// runnable is registered.
			stop();

			AnimateView.runnablesByView.remove(this.view);
			
			
		}				
	
		this.stepRunnable = new Runnable() {
			@Override
			public void run() {
					
				// Example: duration 400 ms with 100 ms elapsed gives 0.25; any time past the
				// duration is clamped to 1, so the final callback sees exactly 1 and no further
				// step is posted.
				float progress = (float) (System.currentTimeMillis() - startTime) / (float) duration;
				
				if (progress > 1) {
					progress = 1;
				}
								
				AnimateView.this.callback.onStep(progress);
									
				if (progress < 1) {
					postOnAnimation(stepRunnable);
				} else {
					AnimateView.runnablesByView.remove(view);
				}
			}
		};
		
		AnimateView.runnablesByView.put(this.view, this.stepRunnable);
		this.postOnAnimation(this.stepRunnable);
		
		// Drops the map entry 50 ms after the duration, so isAnimating turns false even if the
		// final step never runs; an entry of a later animation of the view stays.
		this.handler.clearAndPost(new Runnable() {
			
			@Override
			public void run() {
				
				if (view != null && runnablesByView.get(view) == stepRunnable) {
					runnablesByView.remove(view);
				}
			}
		}, duration + 50);
		
		return this;
	}
	
	/**
	 *  Returns the corresponding time for the currentValue based on interpolation of startValue and endValue.
	 * @param startValue
	 * @param endValue
	 * @param currentValue
	 * @param time
	 */
	public static int getTimeFromValues(int startValue, int endValue, int currentValue, long time) {
		// Gives the share of time still left: start 0, end 100, current 25 and time 1000 give
		// |100-25|/|100-0| = 0.75, so 750.
		float result = (float)Math.abs((endValue - currentValue)) / (float)Math.abs(endValue - startValue);
		
		return (int)(result * time);
	}
	
	static HashMap<View, Runnable> runnablesByView;
	
	public static boolean isAnimating(View view) {
		if (runnablesByView != null && runnablesByView.get(view) != null) {
			return true;
		}
		
		return false;
	}
		
	public AnimateView stop() {

		if (view != null) {
			if (stepRunnable != null) {
				view.removeCallbacks(stepRunnable);
			}
			AnimateView.runnablesByView.remove(view);

			log("stop()");
		}
		
		return this;
	}
	
	/**
	 * Needs no instance: removes the runnable registered for the view in the shared map and
	 * cancels it.
	 */
	public static View stop(View view) {
		
		if (view != null && runnablesByView != null)
		{
			view.removeCallbacks(runnablesByView.remove(view));	
		
			log("stop(" + view.getClass().getSimpleName() + ")");
		}
		return view;
	}
	
	public interface StepCallback {
		
		/*
		 * 
		 *  Progress is a float between 0 and 1
		 */
		
		void onStep(float progress);
	}
	
	private static void log(String message) {
		
		Utils.logDebug(message, "AnimateView");
	}
	
}
