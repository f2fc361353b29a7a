/*
 * A WebView that reports every scroll change to one registered callback and can have its long
 * clicks swallowed. It also reports itself as opaque and gives its content height as its vertical
 * scroll range.
 */
package com.zentania.newsflash.common;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ObservableWebView extends WebView {
    private OnScrollChangedCallback scrollCallback;
    private boolean longClickable = true;

    public ObservableWebView(Context context) {
        super(context);
    }

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableWebView(Context context, AttributeSet attrs,
                             int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
                                   int scrollRangeX, int scrollRangeY, int maxOverScrollX,
                                   int maxOverScrollY, boolean isTouchEvent) {
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    /**
     * The callback runs after the WebView has handled the scroll, and only when one is set.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt){
        super.onScrollChanged(l, t, oldl, oldt);
        if(scrollCallback != null){
            scrollCallback.onScroll(l, t, oldl, oldt);
        }
    }

    /**
     * Stores the flag without calling super, so the View's own long-clickable state stays as it
     * was; only performLongClick reads the flag.
     */
    @Override
    public void setLongClickable(boolean longClickable){
        this.longClickable = longClickable;
    }

    /*
     * When long clicks are disabled, the long click is consumed without being performed
     */
    @Override
    public boolean performLongClick(){
        if(longClickable){
            return super.performLongClick();
        }
        return true;
    }

    public interface OnScrollChangedCallback{
        public void onScroll(int l, int t, int oldl, int oldt);
    }

    public void setOnScrollChangedCallback(final OnScrollChangedCallback scrollCallback){
        this.scrollCallback = scrollCallback;
    }

    /**
     * Returns the vertical scroll range in view pixels, where WebView's own value is in unscaled
     * CSS pixels.
     */
    @Override
    public int getContentHeight() {
        return computeVerticalScrollRange();
    }

    @Override
    public boolean isOpaque() {
        return true;
    }
}
