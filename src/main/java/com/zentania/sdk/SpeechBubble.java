package com.zentania.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Text bubble with an arrow, drawn beside an anchor point.
 */
class SpeechBubble extends FloatingWidget {
    /* Style */
    private static final float BUBBLE_ALPHA_RATIO = 0.75f;

    /* Behavior */
    private static final int MAX_LINES = 3;
    /**
     * Text past this many characters is dropped before line layout, and the last line is
     * ellipsized to fit.
     */
    private static final int MAX_TEXT_LENGTH = 100;

    /* Arrow */
    private static final int ARROW_RIGHT = 1;
    private static final int ARROW_LEFT = -1;
    private int arrowSide = ARROW_RIGHT;
    /**
     * Subtracted from the bubble's x position, so with the arrow on the right, an offset of 5
     * moves the bubble 5 pixels left.
     */
    private int arrowOffset = 0; // relative to x
    private int arrowWidth = 6;
    private int arrowHeight = 12;

    /* Text */
    private String text;
    private boolean rightAligned;
    private ArrayList<String> lines;

    /* Sizing & spacing (in pixels) */
    private int bubbleX, bubbleY;
    private int textBlockWidth, textBlockHeight;
    private int gap = 4;
    private int shadowRadius = 3;
    private int cornerRadius = 5;
    private int textSize = 14;
    private int padding = 8;
    private int lineSpacing = 2;
    private int maxWidth;
    private int maxTextWidth;
    private int screenMargin = 5;

    /* Offset from screen edge */
    int offset;

    /* Paints */
    private Paint fillPaint, strokePaint;
    private TextPaint textPaint;

    /* Layout path */
    private Path arrowPath, bubblePath;
    private RectF bubbleRect;

    /* Colors */
    private static final int SHADOW_COLOR = 0xff000000; // black
    private static final int TEXT_COLOR = 0xffffffff; // white

    /**
     * All sizes below are declared in dp and converted to pixels once here; changing a default
     * field value changes the dp amount.
     */
    SpeechBubble(Context context, ClearablePoster poster) {
        super(context, poster);

        // Convert units
        arrowWidth = (int)CommonUtils.convertDpToPx(arrowWidth, context);
        arrowHeight = (int)CommonUtils.convertDpToPx(arrowHeight, context);
        gap = (int)CommonUtils.convertDpToPx(gap, context);
        shadowRadius = (int)CommonUtils.convertDpToPx(shadowRadius, context);
        cornerRadius = (int)CommonUtils.convertDpToPx(cornerRadius, context);
        textSize = (int)CommonUtils.convertDpToPx(textSize, context);
        padding = (int)CommonUtils.convertDpToPx(padding, context);
        lineSpacing = (int)CommonUtils.convertDpToPx(lineSpacing, context);
        screenMargin = (int)CommonUtils.convertDpToPx(screenMargin, context);

        // Allocate paint objects
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(TEXT_COLOR);
        // The stroke is as wide as the gap, so the white outline fills the gap drawn around the
        // black body.
        strokePaint.setStrokeWidth(gap);
        strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        strokePaint.setShadowLayer(shadowRadius, 0, 0, 0x88000000);
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(TEXT_COLOR);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        textPaint.setTextSize(textSize);
        textPaint.setSubpixelText(true);

        // Allocate layout structures
        arrowPath = new Path();
        bubblePath = new Path();
        bubbleRect = new RectF();

        // Initialize strings
        lines = new ArrayList<String>(MAX_LINES);
        // An empty string keeps text non-null for layoutLines and the duplicate check.
        setText("");
    }

    synchronized void setArrowOffset(int offset) {
        arrowOffset = offset;
        // Reapplies positioning so the new arrow offset takes effect right away.
        markNeedsLayout(PropertyIds.NONE);
    }

    /**
     * str must not be null, since replaceAll is called on it.
     */
    synchronized void setText(String str) {
        // Newlines are replaced by spaces
        String plainText = str.replaceAll("\n", " ");

        // Skip duplicates
        if (text != null && text.equals(plainText)) {
            return;
        }
        text = plainText;

        // Height and lines are dependent on location, so defer until we know it (if ever)
        if (maxWidth > 0) {
            // maxWidth stays zero until the first onResize; layout is deferred until then, and
            // onResize runs it.
            layoutLines();
        }
    }

    /**
     * Assigns the {@link #lines} array a set of strings representing the current text,
     * according to {@link #MAX_LINES} and {@link #MAX_TEXT_LENGTH}
     */
    private void layoutLines() {
        // Trim the string
        String workText = text.substring(0, Math.min(text.length(), MAX_TEXT_LENGTH));

        // Decide the text alignment
        rightAligned = CommonUtils.containsRtlText(workText);

        // Clear any previous string data, but don't reallocate
        lines.clear();
        textBlockWidth = 0;
        textBlockHeight = 0;

        do {
            String lineText;
            // Every line but the last is broken at a word boundary; the last line gets whatever is
            // left, ellipsized.
            if (lines.size() < MAX_LINES - 1) {
                // Collect all characters that can fit
                int charCount = textPaint.breakText(workText, 0, workText.length(), true, maxTextWidth, null);

                // Trim back to the last word. Make sure there is one.
                lineText = workText.substring(0, charCount);
                // Trims back only when the break lands inside a word. A single word wider than the
                // line has no space, so it is cut at charCount.
                if (charCount != workText.length() && workText.charAt(charCount) != ' ') {

                    // Allow words that are longer than the longest line
                    int lastWordBreak = lineText.lastIndexOf(" ");
                    if (lastWordBreak != -1) {
                        lineText = lineText.substring(0, lastWordBreak);
                    }
                }
            }
            // Truncate the last line with an ellipsis
            else {

                // Result: String trimmed to max size, if necessary
                lineText = TextUtils.ellipsize(
                        workText, textPaint, maxTextWidth,
                        TextUtils.TruncateAt.END
                ).toString();

            }

            // Update with the chosen string, strip the room for this line
            lines.add(lineText.substring(0, lineText.length()));
            textBlockWidth = (int)Math.max(textBlockWidth, textPaint.measureText(lineText));
            // Consumes the characters placed on this line; Math.min guards against an ellipsized
            // line that is longer than the remaining text.
            workText = workText.substring(Math.min(workText.length(), lineText.length()));

            // Start the next line with a meaningful character
            if (workText.startsWith(" ")) {
                workText = workText.substring(1);
            }

            // Wrap it up if there is no more text or the line limit is reached
        } while (workText.length() != 0 && lines.size() != MAX_LINES);

        // Measurements
        textBlockWidth = Math.min(maxWidth, (textBlockWidth + padding * 2));
        textBlockHeight = measureTextHeight(lines.size());
    }

    @Override
    synchronized void setLayerX(int screenX) {
        super.setLayerX(screenX);
        // The arrow points left when the anchor is on the left half of the screen, so the bubble
        // opens toward the wider side.
        arrowSide = (screenX < screenWidth / 2) ? ARROW_LEFT : ARROW_RIGHT;
    }

    @Override
    synchronized void setPosition(int screenX, int screenY) {
        super.setPosition(screenX, screenY);
        arrowSide = (screenX < screenWidth / 2) ? ARROW_LEFT : ARROW_RIGHT;
    }

    @Override
    void onResize(int newWidth, int newHeight) {
        synchronized (this) {
            super.onResize(newWidth, newHeight);
            final int maxDimension = Math.min(screenWidth, screenHeight);
            // The bubble may use up to 60% of the shorter screen side; a 1080x1920 screen gives
            // 648.
            int newMaxWidth = (int)(maxDimension * 0.6);
            if (maxWidth != newMaxWidth) {
                maxWidth = newMaxWidth;
                maxTextWidth = maxWidth - padding * 2;
                // Relayout runs only when the width limit actually changes, so repeated resizes
                // with the same size cost nothing.
                layoutLines();
            }
        }
    }

    synchronized int measureTextHeight(int lineCount) {
        // Example with 2 lines: 2 text heights, plus 1 line spacing, plus 2 gaps and 2 paddings.
        int minTextHeight = textSize * lineCount + (gap * 2) + (padding * 2) + ((lineCount - 1) * lineSpacing);
        // ascent is negative, so this adds twice the amount by which the ascent is taller than
        // textSize, or subtracts if it is shorter.
        return minTextHeight + (int) -((textPaint.ascent() + textSize) * 2);
    }

    synchronized public int getBubbleX() { return bubbleX; }
    synchronized public int getBubbleY() { return bubbleY; }

    @Override
    protected synchronized void onRefresh() {
        // Normalize bubble size / content bounds
        width = textBlockWidth + arrowWidth + gap*2;
        height = textBlockHeight + gap*2;

        setSize(
                textBlockWidth + arrowWidth + gap*2,
                textBlockHeight + gap*2
        );

        // Compute the amount by which vertical position must be adjusted to bring the
        // box onscreen (if it's clipped)
        offset = 0;

        // Check the top, then the bottom
        if (y - height / 2 < screenMargin) {
            // Positive offset pushes the bubble down when its top would sit above the margin; the
            // bottom case gives a negative offset.
            offset = screenMargin - (y - height / 2);
        } else if (y + height / 2 > screenHeight - screenMargin) {
            offset = (screenHeight - screenMargin) - (y + height / 2);
        }

        // Reset previous paths
        bubblePath.reset();
        arrowPath.reset();

        // Dimensions and arrow position
        int attachmentOffset = arrowWidth;
        // The arrow is centred on the text block and shifted against the clamp offset, so it keeps
        // pointing at the anchor while the bubble moves.
        int arrowStartY = (int)((textBlockHeight / 2) - (arrowHeight / 2f)) - offset;

        // Choose wing direction, then attach to the body
        if (arrowSide == ARROW_RIGHT) {
            arrowPath.lineTo(arrowWidth, arrowHeight / 2f);
            // The right-hand arrow starts one pixel inside the body's right edge so the two shapes
            // overlap with no seam.
            attachmentOffset = textBlockWidth - 1;
        } else {
            arrowPath.lineTo(-arrowWidth, arrowHeight / 2f);
        }
        arrowPath.lineTo(0, arrowHeight);
        arrowPath.lineTo(0, 0);
        arrowPath.close();

        // Keep the arrow clear of the rounded corners
        if (arrowStartY < (cornerRadius + (arrowHeight / 2))) {
            arrowStartY = cornerRadius + (arrowHeight / 2);
        } else if (arrowStartY > (textBlockHeight - cornerRadius - (arrowHeight * 1.5f))) {
            arrowStartY = (int)(textBlockHeight - cornerRadius - (arrowHeight * 1.5f));
        }
        arrowPath.offset(attachmentOffset, arrowStartY);

        // Leave room for the arrow when it is on the left
        int baseOffset = (arrowSide == ARROW_LEFT) ? arrowWidth : 0;
        bubbleRect.set(0, 0, textBlockWidth, textBlockHeight);
        bubbleRect.offset(baseOffset, 0);
        bubblePath.addRoundRect(bubbleRect, cornerRadius, cornerRadius, Path.Direction.CW);
        bubblePath.addPath(arrowPath);

        // Describe base position and extremes of content
        if (arrowSide == ARROW_RIGHT) {
            // With the arrow on the right, the bubble sits entirely to the left of the anchor;
            // arrowSide flips the sign of arrowOffset.
            bubbleX = x - width + (arrowSide * -arrowOffset);
            bubbleY = y - height / 2 + offset;
        } else {
            bubbleX = x + (arrowSide * -arrowOffset);
            bubbleY = y - height / 2 + offset;
        }
    }

    @Override
    synchronized void drawContent(Canvas canvas) {
        // Apply the bubble's alpha to the whole layer
        fillPaint.setAlpha((int)(alpha * BUBBLE_ALPHA_RATIO));
        canvas.translate(bubbleX, bubbleY);

        // Create a grouping that can animate on its own
        canvas.saveLayer(0, 0, width, height, fillPaint, Canvas.ALL_SAVE_FLAG);
        // Inside the layer, the body is drawn fully opaque; the translucency comes only from the
        // saveLayer paint.
        fillPaint.setAlpha(0xff);
        fillPaint.setColor(SHADOW_COLOR); // fill color is black

        // Position paths into the surface created for layer grouping
        canvas.translate(gap, gap);
        canvas.drawPath(bubblePath, strokePaint);
        canvas.drawPath(bubblePath, fillPaint);
        // Ends the layer started by saveLayer and composites it. The earlier translate to the
        // bubble position was not saved, so it stays applied for the text.
        canvas.restore();

        // Text drawn relative to the box's left matches global text alignment
        if (rightAligned) {

            // Right edge, plus a small offset to match the left of the arrow
            canvas.translate((arrowSide == ARROW_LEFT ? arrowWidth : 0) + width - padding - shadowRadius / 2 - gap * 2, (gap + (-textPaint.ascent()) + padding));

        } else {
            // Top left of layout box
            canvas.translate((arrowSide == ARROW_LEFT ? arrowWidth : 0) + gap + padding, (gap + (-textPaint.ascent()) + padding));

        }
        textPaint.setAlpha(alpha);
        textPaint.setTextAlign(rightAligned ? Paint.Align.RIGHT : Paint.Align.LEFT);

        // Draw each line in succession
        int lineY = 0;
        for (String line : lines) {
            canvas.drawText(line, 0, lineY, textPaint);
            // Each following line moves down by textSize plus lineSpacing, so the step matches
            // measureTextHeight.
            lineY += textSize + lineSpacing;
        }
    }

    @Override
    void log(String msg) {
        CommonUtils.logDebugTagged("<15>", msg);
    }
}
