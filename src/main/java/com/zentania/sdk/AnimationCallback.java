/*
 * Adapts tween events into four abstract hooks. Each dispatch method wraps its hook call in a
 * Runnable and hands it to the ClearablePoster given at construction. Subclasses therefore get
 * start, update, end and cancel events when that poster runs them.
 */
package com.zentania.sdk;

abstract class AnimationCallback {
  private ClearablePoster handler;

  AnimationCallback(ClearablePoster handler)
  {
    this.handler = handler;
  }

  /**
   * from, to and property are captured as finals, so the posted Runnable carries this event's
   * values whenever it runs.
   */
  void dispatchStart(final float from, final float to, final int property)
  {
    handler.post(new Runnable() {
      @Override
      public void run() {
        onStart(from, to, property);
      }
    });
  }

  void dispatchUpdate(final float from, final float to, final int property)
  {
    handler.post(new Runnable() {
      @Override
      public void run() {
        onUpdate(from, to, property);
      }
    });
  }

  void dispatchEnd(final float from, final float to, final int property)
  {
    handler.post(new Runnable() {
      @Override
      public void run() {
        onEnd(from, to, property);
      }
    });
  }

  void dispatchCancel(final float from, final float to, final int property)
  {
    handler.post(new Runnable() {
      @Override
      public void run() {
        onCancel(from, to, property);
      }
    });
  }

  protected abstract void onStart(float from, float to, int property);

  protected abstract void onUpdate(float from, float to, int property);

  protected abstract void onEnd(float from, float to, int property);

  protected abstract void onCancel(float from, float to, int property);
}
