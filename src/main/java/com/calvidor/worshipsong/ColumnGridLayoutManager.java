package com.calvidor.worshipsong;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that adapts its span count to the width of the
 * attached RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerRef =
            new WeakReference<>(null);
    /**
     * The count last passed to setSpanCount. It is the starting count for the next computation.
     */
    protected int spanCount;
    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    /**
     * Computes the span count for the attached RecyclerView.
     * If the RecyclerView has not been laid out yet, the computation is
     * repeated once its layout is done.
     * @param minColumnCount Column count to start the search from.
     * @return The column count whose cell width comes closest to the
     * target width, or the given count if no RecyclerView is attached,
     * it has no width yet or the screen check does not apply.
     */
    protected final int computeSpanCount(int minColumnCount) {
        RecyclerView recycler = recyclerRef.get();
        int spanCount = minColumnCount;
        if (recycler == null) {
        } else if (recycler.getWidth() == 0) {
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanLayoutListener(recycler));
        } else {
            Context context = recycler.getContext();
            if (ScreenUtils.isTablet(context)) {
                // Go up from the given count to find the column count whose
                // cell width is closest to the target size.
                int recyclerWidth = recycler.getWidth();
                // The target cell width is the screen width split into minColumnCount columns, so
                // minColumnCount must be at least 1.
                int targetWidth = ScreenUtils.getScreenWidth(context) / minColumnCount;
                int closestErr = Integer.MAX_VALUE;
                int err, lastErr = Integer.MAX_VALUE;
                int bestColumnCount = minColumnCount;
                int columnCount;
                // Tries at most nine counts, min to min+8. Example: screen 1800, min 2, recycler
                // 1800 gives target 900. Count 2 gives error 0, count 3 gives 300, which is
                // rising, so the result is 2.
                for (int i = 0; i < 9; ++i) {
                    columnCount = minColumnCount + i;
                    err = Math.abs(recyclerWidth / columnCount - targetWidth);
                    if (err < closestErr) {
                        closestErr = err;
                        bestColumnCount = columnCount;
                    } else if (err > lastErr) {
                        // Error rising again, we have found the best match.
                        break;
                    }
                    lastErr = err;
                }
                spanCount = bestColumnCount;
            }
        }
        return spanCount;
    }

    protected final class SpanLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public SpanLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removed first, so it fires only once. removeGlobalOnLayoutListener is the name
            // before API 16.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().
                        removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().
                        removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager =
                    (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }

    }

    @Override
    public void onAttachedToWindow(RecyclerView recycler) {
        super.onAttachedToWindow(recycler);
        // Weak, so this manager does not keep a detached RecyclerView alive.
        recyclerRef = new WeakReference<>(recycler);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
