package com.zentania.newsflash.common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that keeps the section header of the first visible row pinned at its top; the next
 * header pushes it up as it arrives.
 */
public class PinnedSectionListView extends ListView {

    /**
     * Adapter of a PinnedSectionListView: tells which view types are section headers.
     */
    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    private View pinnedView;
    private int pinnedPosition = -1;
    private int pinnedOffset;

    public PinnedSectionListView(Context context) {
        super(context);
        init();
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                updatePinnedView(firstVisibleItem, visibleItemCount);
            }
        });
    }

    private boolean isPinned(ListAdapter adapter, int position) {
        return adapter instanceof PinnedSectionListAdapter
                && ((PinnedSectionListAdapter) adapter).isItemViewTypePinned(adapter.getItemViewType(position));
    }

    private void updatePinnedView(int firstVisibleItem, int visibleItemCount) {
        ListAdapter adapter = getAdapter();
        int section = -1;
        if (adapter != null && visibleItemCount > 0 && firstVisibleItem < adapter.getCount()) {
            for (int i = firstVisibleItem; i >= 0; i--) {
                if (isPinned(adapter, i)) {
                    section = i;
                    break;
                }
            }
        }
        View firstChild = getChildAt(0);
        if (section < 0 || (section == firstVisibleItem && firstChild != null && firstChild.getTop() >= getPaddingTop())) {
            pinnedView = null;
            pinnedPosition = -1;
            return;
        }
        if (section != pinnedPosition || pinnedView == null) {
            pinnedView = adapter.getView(section, pinnedView, this);
            int widthSpec = MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
            pinnedView.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            pinnedView.layout(0, 0, pinnedView.getMeasuredWidth(), pinnedView.getMeasuredHeight());
            pinnedPosition = section;
        }
        pinnedOffset = 0;
        for (int i = 1; i < visibleItemCount && firstVisibleItem + i < adapter.getCount(); i++) {
            if (isPinned(adapter, firstVisibleItem + i)) {
                View next = getChildAt(i);
                if (next != null && next.getTop() < pinnedView.getHeight() + getPaddingTop()) {
                    pinnedOffset = next.getTop() - pinnedView.getHeight() - getPaddingTop();
                }
                break;
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (pinnedView != null) {
            canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop() + pinnedOffset);
            pinnedView.draw(canvas);
            canvas.restore();
        }
    }
}
