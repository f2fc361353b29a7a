/*
 * Time-based tween of a float from fromValue to toValue, driven by repeated update calls that read
 * the wall clock and shape progress through an Interpolator. Starting sets absolute start and end
 * times, and the callback receives start, first-update, end and cancel events tagged with the id.
 * An optional ThrottledToggle passed at start is disabled or paused when the run is cancelled and
 * re-enabled when it completes. All state-changing methods synchronize on the instance, so a
 * thread calling update and one calling start or cancel see consistent times.
 */
package com.zentania.sdk;

import android.view.animation.Interpolator;

class Tween {

	protected Interpolator interpolator;
	protected long startTime;
	protected long endTime;
	protected long delay;
	protected int duration;
	protected float delta, currentValue;
	protected boolean started; // is running or paused
	/**
	 * Set at the first update past startTime, so dispatchUpdate fires once per run; cleared
	 * whenever the times are reset.
	 */
	protected boolean finished;
	protected boolean paused;
	protected float fromValue;
	protected float toValue;
	protected int id = 0;
	/**
	 * True when setCurrent changed currentValue since the last update; update reports it and then
	 * clears it.
	 */
	protected boolean changed;
	protected AnimationCallback callback;
	boolean autoReverse = false;
	private ThrottledToggle listener;

	Tween(Interpolator interpolator, int id, AnimationCallback callback) {
		this.interpolator = interpolator;
		this.id = id;
		this.callback = callback;
		changed = true;
	}

	protected synchronized Tween setInterpolator(Interpolator interpolator) {
		this.interpolator = interpolator;
		return this;
	}

	protected synchronized Tween pause() {
		paused = true;
		return this;
	}

	protected synchronized Tween setFrom(float from) {
		fromValue = from;
		currentValue = from;
		computeDelta();
		return this;
	}

	protected synchronized Tween setTo(float to) {
		toValue = to;
		computeDelta();
		return this;
	}

	private void computeDelta() {
		delta = toValue - fromValue;
	}

	protected synchronized Tween setCurrent(float value) {
		changed = Float.compare(currentValue, value) != 0;
		currentValue = value;
		return this;
	}

	synchronized Tween start(int duration) {
		return startWithDelay(duration, 0, null);
	}

	synchronized Tween startWithListener(int duration, ThrottledToggle listener) {
		return startWithDelay(duration, 0, listener);
	}

	/**
	 * A run in progress is cancelled first, firing dispatchCancel, before the new times are set;
	 * e.g. now 1000, delay 200 and duration 300 give startTime 1200 and endTime 1500.
	 */
	synchronized Tween startWithDelay(int duration, int delay, ThrottledToggle listener) {
		stopCurrent();
		started = true;
		this.listener = listener;
		this.duration = duration;
		this.delay = delay;
		startTime = System.currentTimeMillis() + delay;
		// startTime already includes the delay, so endTime = now + delay + duration.
		endTime = startTime + duration;
		callback.dispatchStart(fromValue, toValue, id);
		return this;
	}

	synchronized boolean isFinished() {
		return finished;
	}

	synchronized Tween restart(int delay, ThrottledToggle listener) {
		stop();
		// Zero duration makes the first update at or after startTime jump straight to toValue and
		// complete.
		startWithDelay(0, delay, listener);
		return this;
	}

	synchronized Tween cancel() {
		boolean wasStarted = started;
		// A running tween disables its listener; a tween that was never started or has already
		// ended only pauses it.
		if (listener != null) {
			if (started)
				listener.setEnabled(false);
			else
				listener.pause();
			listener = null;
		}
		resetTimes();
		if (wasStarted)
			callback.dispatchCancel(fromValue, toValue, id);
		return this;
	}

	synchronized Tween stop() {
		stopCurrent();
		paused = false;
		// With autoReverse, the value reached becomes fromValue for the next run.
		if (autoReverse)
			this.fromValue = currentValue;
		return this;
	}

	synchronized Tween setAutoReverse(boolean autoReverse) {
		this.autoReverse = autoReverse;
		return this;
	}

	/**
	 * Returns true if the value changed since the previous update or setCurrent; before startTime
	 * nothing moves. From 0 to 10 over 300 ms with a linear interpolator, an update 150 ms in
	 * gives fraction 0.5 and value 5.
	 */
	protected synchronized boolean update() {
		boolean oldChanged = changed;
		if (paused)
			resume();
		float value = 0;
		long now = System.currentTimeMillis();
		if (startTime <= now) {
			if (!finished) {
				finished = true;    // before animation end!
				callback.dispatchUpdate(fromValue, toValue, id);
			}
			// At or past endTime, or with zero duration, the value snaps to toValue and complete
			// fires dispatchEnd.
			if ((now < endTime) && (duration > 0)) {
				value = interpolator.getInterpolation(((float) (now - startTime)) / duration);
				value = fromValue + value * delta;
			} else {
				value = toValue;
				complete();
			}
			oldChanged |= Float.compare(currentValue, value) != 0;
			currentValue = value;
		}
		changed = false;
		return oldChanged;
	}

	protected synchronized void resume() {
		long t = System.currentTimeMillis();
		// Shifts both times by now minus (startTime − delay): with startTime 1200, delay 200 and
		// now 1500, they move by 500, to 1700 and 2000.
		t -= (startTime - delay);
		startTime += t;
		endTime += t;
		paused = false;
	}

	private synchronized Tween complete() {
		boolean wasStarted = started;
		// The listener is re-enabled but kept, whereas cancel drops it.
		if (listener != null)
			listener.setEnabled(true);
		resetTimes();
		if (wasStarted)
			callback.dispatchEnd(fromValue, toValue, id);
		return this;
	}

	private synchronized void resetTimes() {
		startTime = endTime = System.currentTimeMillis();
		started = false;
		finished = false;
	}

	/**
	 * Cancels a running tween; otherwise it only pauses and drops a leftover listener. The times
	 * are reset in either case.
	 */
	private synchronized void stopCurrent() {
		if (started)
			cancel();
		else if (listener != null) {
			listener.pause();
			listener = null;
		}
		resetTimes();
	}

	void logDebug(String message) {
		CommonUtils.logDebugTagged("<38>", message);
	}
}
