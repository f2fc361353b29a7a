package com.zentania.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;

/**
 * Paints the overlay's icons as Pictures: close cross, menu stripes, back arrow, edge bars, plus and
 * ring.
 */
public class IconFactory {

    static Picture createCloseIcon(int width, int height, int color, float strokeWidth) {
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(width, height);
        Paint paint = strokePaint(color, strokeWidth);
        float inset = strokeWidth;
        canvas.drawLine(inset, inset, width - inset, height - inset, paint);
        canvas.drawLine(width - inset, inset, inset, height - inset, paint);
        picture.endRecording();
        return picture;
    }

    static Picture createStripesIcon(int width, int height, int color, Context context) {
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(width, height);
        Paint paint = strokePaint(color, CommonUtils.convertDpToPx(2.5f, context));
        for (int i = 1; i <= 3; i++) {
            float y = height * i / 4f;
            canvas.drawLine(width / 5f, y, width * 4 / 5f, y, paint);
        }
        picture.endRecording();
        return picture;
    }

    static Picture createBackIcon(int width, int height, int color, Context context) {
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(width, height);
        Paint paint = strokePaint(color, CommonUtils.convertDpToPx(2.5f, context));
        canvas.drawLine(width * 2 / 3f, height / 4f, width / 3f, height / 2f, paint);
        canvas.drawLine(width / 3f, height / 2f, width * 2 / 3f, height * 3 / 4f, paint);
        picture.endRecording();
        return picture;
    }

    static Picture createEdgeBarIcon(int width, int height, int color, Context context) {
        return createBar(width, height, color, height);
    }

    static Picture createShortEdgeBarIcon(int width, int height, int color, Context context) {
        return createBar(width, height, color, height / 2f);
    }

    static Picture createPlusIcon(int width, int height, Context context) {
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(width, height);
        Paint paint = strokePaint(0xFFFFFFFF, CommonUtils.convertDpToPx(3f, context));
        canvas.drawLine(width / 2f, height / 4f, width / 2f, height * 3 / 4f, paint);
        canvas.drawLine(width / 4f, height / 2f, width * 3 / 4f, height / 2f, paint);
        picture.endRecording();
        return picture;
    }

    static Picture createRingIcon(int width, int height, Context context) {
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(width, height);
        float stroke = CommonUtils.convertDpToPx(2f, context);
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(0xFF515151);
        float radius = Math.min(width, height) / 2f - stroke;
        canvas.drawCircle(width / 2f, height / 2f, radius, fill);
        canvas.drawCircle(width / 2f, height / 2f, radius, strokePaint(0xFFFFFFFF, stroke));
        picture.endRecording();
        return picture;
    }

    // A solid bar across the icon, barHeight tall and centred vertically.
    private static Picture createBar(int width, int height, int color, float barHeight) {
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(width, height);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawRect(0, (height - barHeight) / 2f, width, (height + barHeight) / 2f, paint);
        picture.endRecording();
        return picture;
    }

    private static Paint strokePaint(int color, float strokeWidth) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        return paint;
    }
}
