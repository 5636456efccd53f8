/*
 * Adjusts a grid's column count to the width of the RecyclerView it is attached to. On attach it
 * recomputes the span from the current count; if the view has not been measured yet, a one-shot
 * layout listener runs the same computation after measurement. In portrait it keeps the column
 * width close to the screen width divided by the current count, and in landscape it leaves the
 * count unchanged.
 */
package com.jallefen.djtariksissemongko;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Mirrors the last value passed to setSpanCount and serves as the minimum for the next
     * recomputation.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Tries up to 9 spans from minimum upward and keeps the one whose column width is nearest the
     * ideal, so the result is never below minimum. Example: screen width 1080 and minimum 2 give
     * an ideal of 540; a view 1000 wide gives span 2 a diff of 40 and span 3 a diff of 207, which
     * is larger than the previous diff, so the loop stops and returns 2.
     */
    protected final int computeSpanCount(int minimum) {
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) return minimum;
        if (recyclerView.getWidth() == 0) {
            // Set a listener to update span count once view has been size measured in current configuration
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            SpanUpdateListener listener = new SpanUpdateListener(recyclerView);
            vto.addOnGlobalLayoutListener(listener);
            return minimum;
        }

        Context context = recyclerView.getContext();
        boolean isPortrait = ScreenUtils.isPortrait(context);
        int recyclerViewWidth = recyclerView.getWidth();
        int span;
        if (!isPortrait) {
            span = minimum;
        } else {
            final int idealColumnWidth = ScreenUtils.getScreenWidth(context) / minimum;
            span = minimum;
            int bestDiff = Integer.MAX_VALUE;
            int prevDiff = Integer.MAX_VALUE;
            final int count = 9;
            // Stop as soon as the column width starts drifting away from the ideal again
            for(int i = 0; i < count; i++) {
                final int trialSpan = minimum + i;
                final int trialColumnWidth = recyclerViewWidth / trialSpan;
                final int trialDiff = Math.abs(trialColumnWidth - idealColumnWidth);
                if (trialDiff < bestDiff) {
                    span = trialSpan;
                    bestDiff = trialDiff;
                } else if (trialDiff > prevDiff) {
                    break;
                }
                prevDiff = trialDiff;
            }
        }

        return span;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Held weakly so the manager does not keep a detached view alive; detaching clears it.
        recyclerRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);
        spanCount = count;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public SpanUpdateListener(RecyclerView recyclerView) { this.recyclerView = recyclerView; }
        @Override
        public final void onGlobalLayout() {
            // Before API 16 the listener can only be removed through the older method name;
            // removing it first makes each listener run once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            final GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
            manager.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
