package com.zentania.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Frame layout that paints the sidebar border strip itself, in place of a border child view.
 */
class SidebarRoot extends FrameLayout {
    /**
     * Interface for listening to {@link SidebarRoot}'s size changes.
     */
    interface LayoutListener {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    /**
     * Interface for listening to {@link KeyEvent}s.
     */
    interface KeyListener {
        boolean handleKey(KeyEvent event);
    }
    private int borderWidth;
    private int borderColor;

    private int panelHeight = 0;
    private int panelWidth = 0;
    private int height = 0;

    private LayoutListener sizeListener;
    private KeyListener keyListener;

    SidebarRoot(Context context) {
        super(context);
        // FrameLayout skips onDraw by default. Without this line the border strip would never be
        // painted.
        setWillNotDraw(false);
    }

    /**
     * Reads the width and color of the sidebar border view, removes that view
     * and keeps the values for drawing the border in {@link #onDraw(Canvas)}.
     */
    void readBorderFromSidebar() {
        // The "zentania_sidebarBorder" name must already be registered, because its Integer id is
        // unboxed for findViewById.
        View borderView = findViewById(ViewIdRegistry.viewIdsByName.get("zentania_sidebarBorder"));
        if (borderView == null || borderView.getLayoutParams() == null) {
            return;
        }
        borderWidth = borderView.getLayoutParams().width;
        borderColor = CommonUtils.getViewBackgroundColor(borderView);
        // The view is removed after its width and color are read. A second call then finds no view
        // and returns early.
        CommonUtils.removeViewFromParent(borderView);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Paints a strip from panelWidth to panelWidth + borderWidth, top 0 to height. For
        // example, panelWidth 100 and width 3 paint x 100..103. panelHeight is not used, and height
        // 0 paints nothing.
        canvas.save();
        int left = panelWidth;
        int right = left + borderWidth;
        int top = 0;
        int bottom = height;
        canvas.clipRect(left, top, right, bottom);
        canvas.drawColor(borderColor);
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // setSizeListener must be called before the first layout pass.
        sizeListener.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // setKeyListener must be called first. When it returns true, the key is consumed before
        // the IME and the default dispatch.
        return keyListener.handleKey(event) || super.dispatchKeyEventPreIme(event);
    }

    /* package */ void setPanelWidth(int panelWidth) {
        this.panelWidth = panelWidth;
    }

    /* package */ void setPanelHeight(int panelHeight) {
        this.panelHeight = panelHeight;
    }

    /* package */ int getPanelWidth() {
        return panelWidth;
    }

    /**
     * @return the current panel height of this container.
     */
    /* package */ int getPanelHeight() {
        return panelHeight;
    }

    /* package */ void setHeight(int h) {
        this.height = h;
    }

    /* package */ void setSizeListener(LayoutListener listener) {
        this.sizeListener = listener;
    }

    /* package */ void setKeyListener(KeyListener listener) {
        this.keyListener = listener;
    }
}
