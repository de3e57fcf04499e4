package com.quavebex.padang;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A variable-column GridLayoutManager for RecyclerView that changes the span-count based on available width.
 *
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Stash WeakReferences to RecyclerViews this LayoutManager is attached to.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    /**
     * Stash the preferred span count directly.
     */
    protected int spanCount;

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        /**
         * Listener that runs once after the first layout gives the RecyclerView a width, then
         * recomputes the span count.
         */
        public SpanCountUpdater(RecyclerView v) {
            this.recyclerView = v;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removed first so it fires only once; below API 16 only the older method name
                // exists.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            
            // The grid takes the computed count; spanCount keeps the preferred one.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }

    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * computeSpanCount will loop the # of columns based on currently toggled spans. If a span is a preferable fit
     * (i.e. the diff between target column width and measured column width is smaller than current), then that span is
     * the new preferred span value.
     *
     * Span count is considered optimized once an attempted column grid results in a larger diff.
     *
     * Note: The RecyclerView must be attached on a window in order to correctly measure widths, thus the need to pass
     * in a RecyclerView reference.
     *
     * @param preferredSpanCount Span count to attempt first.
     */
    protected final int computeSpanCount(int preferredSpanCount) {

        // While detached the reference is cleared, and the preferred count is returned unchanged.
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return preferredSpanCount;
        }
        
        if (recyclerView.getWidth() == 0) { // We haven't been laid out yet, so come back later.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return preferredSpanCount;
        }

        final Context context = recyclerView.getContext();
        final int recyclerWidth = recyclerView.getWidth();
        // Only in landscape is the count adjusted; portrait always keeps the preferred count.
        // preferredSpanCount must be positive or the division fails.
        if (DisplayUtils.isLandscape(context)) {
            final int columnPixelWidth = DisplayUtils.getScreenWidth(context) / preferredSpanCount;
            int spanCount = preferredSpanCount;

            // Run through each span possibility and find break in column-fit
            int prevDiff = Integer.MAX_VALUE;
            int bestDiff = Integer.MAX_VALUE;
            // Tries counts from preferred to preferred+8; fewer columns than preferred are never
            // chosen. Example: screen 1920, preferred 3, target 640. Width 2560 gives 3 (diff
            // 213), 4 (diff 0), then 5 (diff 128 > 0), so the loop stops and returns 4.
            for (int i = 0; i < 9; i++) {
                int candidateSpanCount = i + preferredSpanCount;
                int diff = Math.abs((recyclerWidth / candidateSpanCount) - columnPixelWidth);
                if (diff < bestDiff) {
                    bestDiff = diff;
                    spanCount = candidateSpanCount;
                } else if (diff > prevDiff) {
                    // Once the change in diff increases, give up.
                    break;
                }
                prevDiff = diff;
            }

            return spanCount;
        }

        return preferredSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Set before computing, since computeSpanCount reads this reference.
        this.recyclerViewRef = new WeakReference<RecyclerView>(view);
        // The grid takes the computed count; spanCount keeps the preferred one for the next
        // computation.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // A count set from outside becomes the preferred one that computeSpanCount starts from.
        this.spanCount = spanCount;
    }
}
