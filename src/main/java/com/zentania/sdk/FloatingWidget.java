/*
 * Base for an overlay element drawn on a canvas, whose x, y, alpha and scale are animated by one
 * Tween per property, kept in animators and keyed by PropertyIds. Tweens report through
 * animationCallbacks; those events are posted to the shared ClearablePoster and arrive in
 * handleStart, handleUpdate, handleEnd or handleCancel. These handlers adjust the invalidated flag
 * and post listener notifications that recheck destroyed before running. A host calls
 * refresh(true) to step the tweens into the fields and run onRefresh, then calls draw, which
 * clears redrawNeeded. Direct setters stop the matching tween and jump, and UpdateNotifier drops
 * repeated position, size and visibility reports.
 */
package com.zentania.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.Hashtable;
import java.util.Iterator;

abstract class FloatingWidget {
	protected final Context					context;

	protected UpdateNotifier				notifier;
	protected OverlayListener				listener;
	protected AnimationCallback				animationCallbacks;
	protected Hashtable<Integer, Tween>		animators;

	protected ClearablePoster				handler;

	/**
	 * These start at 1 rather than 0; onResize flags layout only when the size it receives differs
	 * from them.
	 */
	protected int							screenWidth	= 1;
	protected int							screenHeight	= 1;
	protected int							width, height;
	protected int							x, y;
	protected int							alpha;
	protected float							scaleX, scaleY;
	/**
	 * invalidated decides whether refresh and updateAnimators step the tweens; allFinished becomes
	 * true only after handleEnd finds no started tween.
	 */
	protected boolean						invalidated, allFinished;
	/**
	 * redrawNeeded tells the host a draw is due and is cleared by draw; layoutNeeded triggers
	 * onRefresh once and is cleared by refresh.
	 */
	protected boolean						redrawNeeded, layoutNeeded;
	protected boolean						visible;
	protected boolean						destroyed;
	protected long							startTime, lastTime;
	protected Interpolator					interpolator;

	/**
	 * Passed as the second argument of clearAndPost for the onMoved and onFinished notifications,
	 * so both are posted under the same object.
	 */
	private Object							lock			= new Object();

	static interface OverlayListener {
		void onMoved(FloatingWidget widget);

		void onPropertyUpdated(FloatingWidget widget, float fromValue, float toValue, int property);

		void onPositionChanged(FloatingWidget widget, int x, int y);

		void onEvent(FloatingWidget widget, String event, int property);

		void onVisibilityChanged(FloatingWidget widget, boolean visible);

		void onFinished(FloatingWidget widget);

		void onPropertyFinished(FloatingWidget widget, float fromValue, float toValue, int property);

		void onBoundsChanged(FloatingWidget widget, int newWidth, int newHeight);

		void onStopped(FloatingWidget widget);
	}

	/**
	 * These are the keys of animators and the property argument of every callback; NONE has no
	 * tween.
	 */
	static class PropertyIds {
		public static final int	NONE		= 0;
		public static final int	X			= 1;
		public static final int	Y			= 2;
		public static final int	SCALE_X		= 3;
		public static final int	SCALE_Y		= 4;
		public static final int	ALPHA		= 5;
	}

	FloatingWidget(Context context, ClearablePoster parent) {
		this.context = context;

		this.alpha = 255;
		this.scaleX = this.scaleY = 1f;

		invalidated = true;
		redrawNeeded = true;
		layoutNeeded = true;
		visible = true;

		allFinished = false;

		startTime = System.currentTimeMillis();
		lastTime = startTime;

		interpolator = new DecelerateInterpolator(1.0f);
		handler = parent;
		notifier = new UpdateNotifier(handler);
		animationCallbacks = new AnimationCallback(handler) {
			@Override
			protected void onStart(float fromValue, float toValue, int property) {
				handleStart(property, fromValue, toValue);
			}

			@Override
			protected void onUpdate(float fromValue, float toValue, int property) {
				handleUpdate(property, fromValue, toValue);
			}

			@Override
			protected void onEnd(float fromValue, float toValue, int property) {
				handleEnd(property, fromValue, toValue);
			}

			@Override
			protected void onCancel(float fromValue, float toValue, int property) {
				handleCancel(property, fromValue, toValue);
			}
		};

		animators = new Hashtable<Integer, Tween>();
		// x and y are still 0 at this point, alpha is 255 and both scales are 1, so each tween is
		// seeded with those values.
		animators.put(PropertyIds.X, new Tween(interpolator, PropertyIds.X, animationCallbacks).setCurrent(x));
		animators.put(PropertyIds.Y, new Tween(interpolator, PropertyIds.Y, animationCallbacks).setCurrent(y));
		animators.put(PropertyIds.ALPHA, new Tween(interpolator, PropertyIds.ALPHA, animationCallbacks).setCurrent(alpha));

		animators.put(PropertyIds.SCALE_X, new Tween(interpolator, PropertyIds.SCALE_X, animationCallbacks).setCurrent(scaleX));
		animators.put(PropertyIds.SCALE_Y, new Tween(interpolator, PropertyIds.SCALE_Y, animationCallbacks).setCurrent(scaleY));
	}

	private synchronized void handleStart(final int property, final float from, final float to) {
		log("<17>" + axisName(property) + "<18>" + from + "<19>" + to + "<20>");
		// A starting tween turns stepping in refresh back on.
		allFinished = false;
		invalidated = true;
	}

	private synchronized void handleUpdate(final int property, final float from, final float to) {
		log("<21>" + axisName(property) + "<18>" + from + "<19>" + to + "<20>");
		if (!destroyed) {
			// Movement posts onMoved through clearAndPost, in addition to the onPropertyUpdated
			// post below that every property gets.
			if (property == PropertyIds.X || property == PropertyIds.Y) {
				handler.clearAndPost(new Runnable() {
					@Override
					public void run() {
						if (!destroyed) {
							refresh(false);
							listener.onMoved(FloatingWidget.this);
						} else {
							log("<22>");
						}
					}
				}, lock);
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!destroyed) {
						refresh(false);
						listener.onPropertyUpdated(FloatingWidget.this, from, to, property);
					} else {
						log("<23>");
					}
				}
			});
		}
	}

	private synchronized void handleEnd(final int property, final float from, final float to) {
		log("<24>" + axisName(property) + "<18>" + from + "<19>" + to + "<20>");
		allFinished = true;
		// ANDs !started over all five tweens. If X ended but ALPHA is still running, allFinished
		// is false and invalidated stays true, so refresh keeps stepping.
		for (final Tween tween : animators.values()) {
			allFinished &= !tween.started;
		}
		invalidated = !allFinished;
		if (!destroyed) {
			if (property == PropertyIds.X || property == PropertyIds.Y) {
				// onFinished is posted only once neither X nor Y is running, and the posted task
				// checks again in case a new move began before it ran.
				if (!isMovingXY()) {
					handler.clearAndPost(new Runnable() {
						@Override
						public void run() {
							if (!destroyed && !isMovingXY()) {
								refresh(false);
								listener.onFinished(FloatingWidget.this);
							} else {
								if (destroyed) {
									log("<25>");
								}
							}
						}
					}, lock);
					// Reports the settled position; notifyPositionChanged itself skips any call
					// made while X or Y is moving.
					notifier.notifyPositionChanged();
				}
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!destroyed) {
						refresh(false);
						listener.onPropertyFinished(FloatingWidget.this, from, to, property);
					} else {
						log("<26>");
					}
				}
			});
			notifyStopped();
		}
	}

	private synchronized void handleCancel(final int property, final float from, final float to) {
		log("<27>" + axisName(property) + "<18>" + from + "<19>" + to + "<20>");
		if (!destroyed) {
			if ((property == PropertyIds.X || property == PropertyIds.Y)) {
				// A cancelled move with no other axis running goes through handleEnd, so listeners
				// still get onFinished and onPropertyFinished.
				if (!isMovingXY()) {
					handleEnd(property, from, to);
				}
			}
			notifyStopped();
		}
	}

	private void notifyStopped() {
		// onStopped is posted only when no tween is started. The task checks isAnimating again
		// because a tween may start before it runs.
		if (!isAnimating()) {
			handler.clearAndPost(new Runnable() {
				@Override
				public void run() {
					if (!destroyed && !isAnimating()) {
						refresh(false);
						listener.onStopped(FloatingWidget.this);
					} else {
						log("<28>");
					}
				}
			});
		}
	}

	synchronized boolean isMovingXY() {
		return animators.get(PropertyIds.X).started || animators.get(PropertyIds.Y).started;
	}

	synchronized boolean isMovingY() {
		return animators.get(PropertyIds.Y).started;
	}

	synchronized boolean isMovingX() {
		return animators.get(PropertyIds.X).started;
	}

	synchronized boolean isAnimating() {
		for (Tween tween : animators.values()) {
			if (tween.started) {
				return true;
			}
		}
		return false;
	}

	synchronized void setOverlayListener(OverlayListener listener) {
		this.listener = listener;
	}

	/**
	 * The property argument is unused; any change marks both redraw and layout.
	 */
	protected synchronized void markNeedsLayout(int property) {
		redrawNeeded = true;
		layoutNeeded = true;
	}

	synchronized void setLayerAlpha(int alpha) {
		animators.get(PropertyIds.ALPHA).stop().setCurrent(alpha);
		this.alpha = alpha;
		markNeedsLayout(PropertyIds.ALPHA);
	}

	synchronized void setLayerX(int x) {
		// The X and Y setters also queue a position report, which UpdateNotifier drops if the
		// position equals the last one reported.
		animators.get(PropertyIds.X).stop().setCurrent(x);
		this.x = x;
		markNeedsLayout(PropertyIds.X);
		notifier.notifyPositionChanged();
	}

	synchronized void setLayerY(int y) {
		animators.get(PropertyIds.Y).stop().setCurrent(y);
		this.y = y;
		markNeedsLayout(PropertyIds.Y);
		notifier.notifyPositionChanged();
	}

	synchronized void setPosition(int x, int y) {
		animators.get(PropertyIds.X).stop().setCurrent(x);
		animators.get(PropertyIds.Y).stop().setCurrent(y);
		this.y = y;
		this.x = x;
		markNeedsLayout(PropertyIds.X);
		markNeedsLayout(PropertyIds.Y);
		notifier.notifyPositionChanged();
	}

	synchronized void moveTo(int x, int y) {
		Tween tweenX = animators.get(PropertyIds.X);
		synchronized (tweenX) {
			// When the X tween reports finished, only its target is replaced; otherwise setLayerX
			// stops it and jumps x at once. Y below follows the same rule.
			if (tweenX.isFinished()) {
				tweenX.setTo(x);
			} else {
				setLayerX(x);
			}
		}
		Tween tweenY = animators.get(PropertyIds.Y);
		synchronized (tweenY) {
			if (tweenY.isFinished()) {
				tweenY.setTo(y);
			} else {
				setLayerY(y);
			}
		}
		markNeedsLayout(PropertyIds.X);
		markNeedsLayout(PropertyIds.Y);
		// This may repeat reports already queued by setLayerX or setLayerY; repeated positions are
		// dropped by UpdateNotifier.
		notifier.notifyPositionChanged();
	}

	synchronized void dragTo(int x, int y) {
		// With no move running, the widget jumps to the drag point. During a move, both tweens are
		// retargeted and x and y keep their animated values.
		if (!isMovingXY()) {
			setPosition(x, y);
		} else {
			animators.get(PropertyIds.X).setTo(x);
			animators.get(PropertyIds.Y).setTo(y);
			markNeedsLayout(PropertyIds.X);
			markNeedsLayout(PropertyIds.Y);
			notifier.notifyPositionChanged();
		}
	}

	synchronized void resetPosition() {
		// Only stops the tweens; x and y keep their current values.
		animators.get(PropertyIds.X).stop();
		animators.get(PropertyIds.Y).stop();
	}

	synchronized void setScaleX(float scaleX) {
		animators.get(PropertyIds.SCALE_X).stop().setCurrent(scaleX);
		this.scaleX = scaleX;
		markNeedsLayout(PropertyIds.SCALE_X);
	}

	synchronized void setScaleY(float scaleY) {
		animators.get(PropertyIds.SCALE_Y).stop().setCurrent(scaleY);
		this.scaleY = scaleY;
		markNeedsLayout(PropertyIds.SCALE_Y);
	}

	final synchronized void setLayerVisibility(int visibility) {
		log("<29>" + visibility + "<12>");
		// Any value other than View.VISIBLE, including View.GONE, hides the widget, and
		// getVisibility then reports View.INVISIBLE.
		boolean isVisible = visibility == View.VISIBLE ? true : false;
		if (visible != isVisible) {
			visible = isVisible;
			redrawNeeded = true;
		}
		// Called even when nothing changed; the notifier compares against the last reported
		// visibility.
		notifier.notifyVisibilityChanged();
	}

	final synchronized void setSize(int width, int height) {
		log("<30>" + width + "<31>" + height + "<12>");
		this.width = width;
		this.height = height;
		notifier.notifySizeChanged();
	}

	synchronized int getAlpha() {
		return alpha;
	}

	synchronized int getX() {
		return x;
	}

	synchronized int getY() {
		return y;
	}

	// Returns the animation target while X is moving (or finished, if requested), otherwise the current X.
	synchronized int snapToEdgeX(boolean includeFinished) {
		Tween tweenX = animators.get(PropertyIds.X);
		synchronized (tweenX) {
			// && binds tighter than ||, so a started tween always returns its target, while a
			// finished one does so only when includeFinished is true. toValue is truncated, so
			// 120.8 gives 120.
			if (includeFinished && tweenX.isFinished() || tweenX.started) {
				return (int) tweenX.toValue;
			}
		}
		return x;
	}

	// Returns the animation target while Y is moving (or finished, if requested), otherwise the current Y.
	synchronized int snapToEdgeY(boolean includeFinished) {
		Tween tweenY = animators.get(PropertyIds.Y);
		synchronized (tweenY) {
			if (includeFinished && tweenY.isFinished() || tweenY.started) {
				return (int) tweenY.toValue;
			}
		}
		return y;
	}

	synchronized int getWidth() {
		return width;
	}

	synchronized int getHeight() {
		return height;
	}

	synchronized int getVisibility() {
		return visible ? View.VISIBLE : View.INVISIBLE;
	}

	synchronized void setRedrawNeeded(boolean redrawNeeded) {
		this.redrawNeeded = redrawNeeded;
	}

	protected final synchronized boolean refresh(boolean forced) {
		// Tweens are stepped only on forced calls while invalidated; the unforced calls from
		// posted tasks only flush a pending layout. The return value tells the caller whether a
		// draw is due.
		if (invalidated && forced) {
			redrawNeeded |= updateAnimators();
			layoutNeeded |= hasPendingChanges();
		}
		if (layoutNeeded) {
			// onRefresh runs once per pending layout, and then layoutNeeded is cleared.
			onRefresh();
			layoutNeeded = false;
		}
		return redrawNeeded;
	}

	protected synchronized void onRefresh() {}

	protected synchronized boolean updateAnimators() {
		boolean update = false;
		if (invalidated) {
			for (Integer key : animators.keySet()) {
				Tween tween = animators.get(key);
				if (tween.started) {
					// update accumulates, so once any tween reports a change, every later started
					// tween in the loop also writes its current value through setValue.
					update |= tween.update();
					if (update) setValue(key, tween.currentValue);
				}
			}
		}
		return update;
	}

	protected final synchronized void draw(Canvas canvas) {
		if (visible) {
			canvas.save();
			drawContent(canvas);
			canvas.restore();
		}
		// Cleared even when invisible, so a hidden widget does not keep requesting draws.
		redrawNeeded = false;
	}

	void drawContent(Canvas canvas) {}

	synchronized void onResize(int screenWidth, int screenHeight) {
		// Layout is needed only when the screen size actually changed, but a redraw is always
		// requested.
		if (this.screenWidth != screenWidth || this.screenHeight != screenHeight) {
			this.screenWidth = screenWidth;
			this.screenHeight = screenHeight;
			layoutNeeded = true;
		}
		redrawNeeded = true;
	}

	synchronized void fadeTo(int toAlpha, int duration) {
		animateAlpha(toAlpha, duration, null);
	}

	synchronized void animateAlpha(float toAlpha, int duration, ThrottledToggle callback) {
		// Starts from the alpha field, so a fade begun mid-animation continues from the last
		// stepped value.
		animateAlphaFromTo(alpha, toAlpha, duration, callback);
	}

	synchronized void animateAlphaFromTo(float fromAlpha, float toAlpha, int duration) {
		animateAlphaFromTo(fromAlpha, toAlpha, duration, null);
	}

	synchronized void animateAlphaFromTo(float fromAlpha, float toAlpha, int duration, ThrottledToggle callback) {
		// Chain on the alpha tween: stop it, set both endpoints, pause, then start for duration
		// with callback as the listener.
		animators.get(PropertyIds.ALPHA).stop().setFrom(fromAlpha).setTo(toAlpha).pause().startWithListener(duration, callback);
	}

	synchronized void animateAlphaAfter(final int from, final int to, final int duration, int delay, final ThrottledToggle callback) {
		// The delay runs on the alpha tween through restart. Its ThrottledToggle's onDone ignores
		// the enabled flag and then starts the real from-to fade with the caller's callback.
		animators.get(PropertyIds.ALPHA).pause().restart(delay, new ThrottledToggle(handler) {
			@Override
			void onDone(boolean enabled) {
				animators.get(PropertyIds.ALPHA).stop().setFrom(from).setTo(to).startWithListener(duration, callback);
			}
		});
	}

	synchronized void cancelAll() {
		for (final Tween tween : animators.values()) {
			tween.cancel();
		}
	}

	synchronized void cancelPosition() {
		animators.get(PropertyIds.X).cancel();
		animators.get(PropertyIds.Y).cancel();
	}

	synchronized void setDestroyed(boolean destroyed) {
		this.destroyed = destroyed;
	}

	synchronized protected int getTargetX() {
		return (int) animators.get(PropertyIds.X).toValue;
	}

	synchronized protected int getTargetY() {
		return (int) animators.get(PropertyIds.Y).toValue;
	}

	synchronized protected int getTargetAlpha() {
		return (int) animators.get(PropertyIds.ALPHA).toValue;
	}

	synchronized protected int getStartX() {
		return (int) animators.get(PropertyIds.X).fromValue;
	}

	synchronized protected int getStartY() {
		return (int) animators.get(PropertyIds.Y).fromValue;
	}

	synchronized protected int getStartAlpha() {
		return (int) animators.get(PropertyIds.ALPHA).fromValue;
	}

	/**
	 * X, Y and alpha are truncated to int, so 12.9 becomes 12; the scales keep the float, and
	 * unknown ids are ignored.
	 */
	synchronized protected void setValue(int property, float value) {
		switch (property) {
			case PropertyIds.X:
				x = (int) value;
				break;
			case PropertyIds.Y:
				y = (int) value;
				break;
			case PropertyIds.SCALE_X:
				scaleX = value;
				break;
			case PropertyIds.SCALE_Y:
				scaleY = value;
				break;
			case PropertyIds.ALPHA:
				alpha = (int) value;
				break;
		}
	}

	protected boolean hasPendingChanges() {
		return false;
	}

	synchronized void reset() {
		listener = null;
		handler.removeAllPostsFromQueue();
	}

	void log(String string) {
		CommonUtils.logDebugTagged("<32>", string);
	}

	/**
	 * Gives a readable name for log lines; unknown ids give "NA".
	 */
	protected String axisName(int property) {
		String nameID = "NA";
		switch (property) {
			case PropertyIds.X:
				nameID = "X";
				break;
			case PropertyIds.Y:
				nameID = "Y";
				break;
			case PropertyIds.SCALE_X:
				nameID = "Scale X";
				break;
			case PropertyIds.SCALE_Y:
				nameID = "Scale Y";
				break;
			case PropertyIds.ALPHA:
				nameID = "Alpha";
				break;
		}
		return nameID;
	}

	class UpdateNotifier {
		/**
		 * Integer.MIN_VALUE marks that nothing has been reported yet, so the first real width,
		 * height, visibility or position always differs and is posted.
		 */
		private static final int	UNSET		= Integer.MIN_VALUE;

		private ClearablePoster		queue;

		private float				lastX		= UNSET;
		private float				lastY		= UNSET;
		private int					lastWidth	= UNSET;
		private int					lastHeight	= UNSET;
		private int					lastVisibility	= UNSET;

		UpdateNotifier(ClearablePoster queue) {
			this.queue = queue;
		}

		void notifySizeChanged() {
			// Nothing is recorded while listener is null, so the first report after a listener is
			// set still goes out.
			if (listener != null) {
				final int width = FloatingWidget.this.width;
				final int height = FloatingWidget.this.height;
				if (lastWidth != width || lastHeight != height) {
					lastWidth = width;
					lastHeight = height;
					queue.clearAndPost(new Runnable() {
						@Override
						public void run() {
							refresh(false);
							listener.onBoundsChanged(FloatingWidget.this, width, height);
						}
					});
				}
			}
		}

		void notifyVisibilityChanged() {
			if (listener != null) {
				// Visibility is compared only as View.VISIBLE or View.INVISIBLE, the two values
				// getVisibility returns.
				final int visibility = FloatingWidget.this.getVisibility();
				if (lastVisibility != visibility) {
					lastVisibility = visibility;
                    queue.clearAndPost(new Runnable() {
                        @Override
                        public void run()
                        {
                            listener.onVisibilityChanged(FloatingWidget.this, visibility == View.VISIBLE);
                        }
                    });
                }
                else {
                    log("<33>" + getClass().getSimpleName() + "<34>" + getVisibility());
                }
			}
		}

		void notifyPositionChanged() {
			// Skipped while X or Y is moving, without updating lastX or lastY, so the final
			// position reported from handleEnd still differs and is posted.
			if (listener != null && !destroyed && !isMovingXY()) {
				// Snapshots taken now, so the posted task reports this position even if x and y
				// change before it runs.
				final float x = FloatingWidget.this.x;
				final float y = FloatingWidget.this.y;
				if (lastX != x || lastY != y) {
					log(getClass().getSimpleName() + "<35>" + lastX + "<31>" + lastY + "<36>" + x + "<31>" + y + "<12>");
					lastX = x;
					lastY = y;
					queue.clearAndPost(new Runnable() {
						@Override
						public void run() {
							refresh(false);
							if (!destroyed && !isMovingXY()) {
								listener.onPositionChanged(FloatingWidget.this, (int) x, (int) y);
							} else {
								if (destroyed) {
									log("<37>");
								}
							}
						}
					});
				}
			}
		}
	}
}
