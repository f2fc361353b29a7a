/*
 * Clickable FrameLayout that paints its own rounded, shadowed background and shifts its children
 * to follow the pressed state. The setters store the corner radius, shadow radius and colours.
 * applyShadow loads the colour and shadow into the shared Paint, setPressed reapplies them and
 * redraws, and draw uses the shadow radius to size the background and offset the content. The
 * radius setters don't redraw, so a new radius shows on the next draw.
 */
package com.zentania.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

class ShadowButton extends FrameLayout {

	/**
	 * ARGB colour with full alpha; the corner and shadow defaults are in dp and are converted to
	 * pixels in init.
	 */
	final int defaultColor = 0xffd73e3e;
	final int defaultCornerRadius = 3;
	final int defaultShadowRadius = 1;
	private float cornerRadius;
	private float shadowRadius;
	private int baseColor;
	private int pressedColor;
	private Paint paint;

	public ShadowButton(Context context) {
		super(context);
		init();
	}

	public ShadowButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ShadowButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {

		/* setup */
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		setClickable(true);
		// ViewGroups skip their own drawing by default; clearing this flag lets draw paint the
		// background.
		setWillNotDraw(false);

		/* software layer so the paint's shadow layer is drawn */
		if (Build.VERSION.SDK_INT >= 11) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		/* customization */
		setCornerRadius(CommonUtils.convertDpToPx(defaultCornerRadius, getContext()));
		setShadowRadius(CommonUtils.convertDpToPx(defaultShadowRadius, getContext()));
		setBaseColor(defaultColor);

		applyShadow(isPressed());
	}

	void setCornerRadius(float cornerRadius) {
		this.cornerRadius = cornerRadius;
	}

	void setShadowRadius(float shadowRadius) {
		this.shadowRadius = shadowRadius;
	}

	void setBaseColor(int baseColor) {
		this.baseColor = baseColor;
		// The pressed colour raises the HSV value by 10%: for the default 0xffd73e3e, the value
		// 215/255 ≈ 0.84 becomes ≈ 0.93.
		float hsvVals[] = new float[3];
		Color.colorToHSV(baseColor, hsvVals);
		hsvVals[2] *= 1.1f; /* 10% brighter */
		pressedColor = Color.HSVToColor(hsvVals);
	}

	private void applyShadow(boolean isPressed) {
		// Pressed halves the shadow's vertical offset, so together with the downward shift in draw
		// the button appears to sink.
		if (isPressed) {
			paint.setColor(pressedColor);
			paint.setShadowLayer(shadowRadius, 0, shadowRadius / 2, 0x55000000);
		} else {
			paint.setColor(baseColor);
			paint.setShadowLayer(shadowRadius, 0, shadowRadius, 0x55000000);
		}
	}

	@Override
	public void setPressed(boolean isPressed) {
		super.setPressed(isPressed);
		applyShadow(isPressed);
		postInvalidate();
	}

	@Override
	public void draw(Canvas canvas) {
		/* canvas manipulation based on child state */
		if (isPressed()) {
			// Pressed moves everything down by 0.625 × shadowRadius; with a 2 px radius that is
			// 1.25 px.
			canvas.translate(0, shadowRadius * 1.25f / 2);
		}

		/* draw button background */
		RectF usableRegion = new RectF(0, 0, canvas.getWidth(),
				canvas.getHeight() - (shadowRadius * 2.5f));
		canvas.drawRoundRect(usableRegion, cornerRadius, cornerRadius, paint);

		/* draw button contents */
		canvas.save();
		// Children are drawn 1.25 × shadowRadius higher, half the space kept for the shadow, which
		// centres them in the shortened background.
		canvas.translate(0, shadowRadius * (-2.5f) / 2);
		super.draw(canvas);
		canvas.restore();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning true for every event keeps touches away from the children, so this view's own
		// onTouchEvent handles clicks and the pressed state.
		return true;
	}
}
