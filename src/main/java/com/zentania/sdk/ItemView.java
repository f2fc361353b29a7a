package com.zentania.sdk;

import android.content.Context;
import android.graphics.Canvas;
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
  private String text = "88";

  private boolean badgeVisible;

  private Paint paint2;

  private int radius = 11;

  private int strokeWidth = 2;
  private Context context;
  private Rect textBounds;

  ItemView(Context context)
  {
    super(context);
    this.context = context;

    refreshState();
  }

  ItemView(View parent, Context context) {
    super(parent, context);
    this.context = context;

    refreshState();
  }

  private void refreshState()
  {
    radius = ((int)CommonUtils.convertDpToPx(radius, context));
    strokeWidth = ((int)CommonUtils.convertDpToPx(strokeWidth, context));

    paint2 = new Paint(1);

    textPaint = new TextPaint(1);
    textPaint.setColor(-1);
    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));

    textBounds = new Rect();
  }

  void setBadgeVisible(boolean flag) {
    if (badgeVisible != flag) {
      badgeVisible = flag;
      invalidate();
    }
  }

  void setCount(int value) {
    if (!text.equals(value + "")) {
      text = (value + "");

      invalidate();
    }
  }

  String setupForegroundGravity()
  {
    return text;
  }

  void setRadius(int radius2) {
    radius = radius2;
  }

  @Override
  public void draw(Canvas canvas)
  {
    super.draw(canvas);

    if (badgeVisible) {
      paint2.setAlpha(getViewAlpha());
      textPaint.setAlpha(getViewAlpha());

      int midPoint = radius;
      paint2.setColor(CommonUtils.combineColorAlpha(-1, paint2.getAlpha()));
      canvas.drawCircle(midPoint, midPoint, radius, paint2);

      paint2.setColor(CommonUtils.combineColorAlpha(-65536, paint2.getAlpha()));
      canvas.drawCircle(midPoint, midPoint, radius - strokeWidth, paint2);

      if ((text != null) && (text.length() > 0)) {
        textPaint.setTextSize(radius * 2 * 0.6F);
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        int textHeight = textBounds.height();
        int midTextPoint = midPoint + textHeight / 2;

        paint2.setColor(CommonUtils.combineColorAlpha(-1, paint2.getAlpha()));
        canvas.drawText(text, midPoint, midTextPoint, textPaint);
      }
    }
  }
}
