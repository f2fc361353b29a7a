/*
 * Pressable view that paints a count badge over its normal content. The badge is a white disc with
 * a smaller red disc inside, leaving a white ring, and the count is centred in white text, all
 * faded by the view's alpha. setBadgeVisible and setCount invalidate only on an actual change.
 */
package com.zentania.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.View;

class ItemView extends PressableLayout
{
  private static final int DEFAULT_RADIUS = 11;
  private static final int DEFAULT_STROKE = 2;

  private TextPaint textPaint;
  /**
   * This text is shown until setCount is first called.
   */
  private String text = "88";

  private boolean badgeVisible;

  private Paint badgePaint;

  private int radius = DEFAULT_RADIUS;

  private int strokeWidth = DEFAULT_STROKE;
  private Context context;
  private Rect textBounds;

  ItemView(Context context)
  {
    super(context);
    this.context = context;

    init();
  }

  ItemView(View parent, Context context) {
    super(parent, context);
    this.context = context;

    init();
  }

  private void init()
  {
    // The defaults are in dp and are converted to pixels once. setRadius later takes its value as
    // given, without conversion, and it applies from the next draw.
    radius = ((int)CommonUtils.convertDpToPx(radius, context));
    strokeWidth = ((int)CommonUtils.convertDpToPx(strokeWidth, context));

    badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    textPaint.setColor(Color.WHITE);
    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));

    textBounds = new Rect();
  }

  void setBadgeVisible(boolean visible) {
    if (badgeVisible != visible) {
      badgeVisible = visible;
      invalidate();
    }
  }

  void setCount(int value) {
    // Compared as text, so setting the same number again does not invalidate.
    if (!text.equals(value + "")) {
      text = (value + "");

      invalidate();
    }
  }

  String getText()
  {
    return text;
  }

  void setRadius(int radius) {
    this.radius = radius;
  }

  @Override
  public void draw(Canvas canvas)
  {
    super.draw(canvas);

    if (badgeVisible) {
      badgePaint.setAlpha(getViewAlpha());
      textPaint.setAlpha(getViewAlpha());

      // The badge is anchored at the view's top-left corner: its centre sits radius pixels in from
      // both edges.
      int midPoint = radius;
      badgePaint.setColor(CommonUtils.combineColorAlpha(Color.WHITE, badgePaint.getAlpha()));
      canvas.drawCircle(midPoint, midPoint, radius, badgePaint);

      badgePaint.setColor(CommonUtils.combineColorAlpha(Color.RED, badgePaint.getAlpha()));
      // Example: a 22 px radius with a 4 px stroke draws the red disc at 18 px, leaving a 4 px
      // white ring.
      canvas.drawCircle(midPoint, midPoint, radius - strokeWidth, badgePaint);

      if ((text != null) && (text.length() > 0)) {
        // Text size is 60% of the diameter, for example 26.4 px for a 22 px radius.
        textPaint.setTextSize(radius * 2 * 0.6F);
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        int textHeight = textBounds.height();
        // drawText takes a baseline, so adding half the measured text height centres the glyphs
        // vertically on midPoint.
        int midTextPoint = midPoint + textHeight / 2;

        badgePaint.setColor(CommonUtils.combineColorAlpha(Color.WHITE, badgePaint.getAlpha()));
        canvas.drawText(text, midPoint, midTextPoint, textPaint);
      }
    }
  }
}
