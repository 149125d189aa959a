package com.briradex.songs.amardig;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A LayoutManager for RecyclerViews that lays out items in a grid view with the best compromise
 * between the number of columns and the actual width of the columns.
 *
 * Unlike most other LayoutManagers, the actual span count is determined at runtime, as it's a function of
 * the width of the spanning RecyclerView.
 *
 * The span count provided in the constructor is treated as a base span count.
 * The actual span count is computed at runtime using the base span count as a target.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    // A weak reference to the RecyclerView to which this instance is attached
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    // The current span count, used as the minimum amount of columns when computing a new one
    protected int spanCount;

    // The span count provided in the constructor, the target of each attach
    protected final int baseSpanCount;

    /**
     * Constructor. Pass-through to super
     */
    public ColumnGridLayoutManager(Context context, int minSpanCount) {
        super(context, minSpanCount);
        this.baseSpanCount = minSpanCount;
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerView = new WeakReference<>(null);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Each time we attach to a RecyclerView, we store a reference to it so
        // we can later compute the best span count at runtime.
        this.recyclerView = new WeakReference<>(view);

        // The base count is the lower bound, so repeated attaches give the same column count.
        int minSpanCount = this.baseSpanCount;
        this.setSpanCount(computeSpanCount(minSpanCount));
    }

    /**
     * Keeps track of the span count that was last set on the grid.
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Here's the magic. Analyzes the spanning RecyclerView and returns
     * the adequate span count in order to produce the best possible number of columns
     *
     * @return The appropriate span count
     */
    protected final int computeSpanCount(int minSpanCount) {
        RecyclerView view = this.recyclerView.get();
        if (view == null) {
            return minSpanCount;
        }
        else {
            int viewWidth = view.getWidth();
            // A width of 0 means the view is not measured yet. The listener repeats the
            // computation after layout, and the current count stays until then.
            if (viewWidth == 0) {
                // view hasn't been laid out yet: schedule a new computation in the future, when the RecyclerView
                // gets measured.
                ViewTreeObserver vto = view.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new SpanCountUpdater(view));
                return minSpanCount;
            }
            else {
                Context context = view.getContext();
                if (DisplayUtils.isLargeScreen(context)) {
                    int screenWidth = DisplayUtils.getScreenWidth(context);
                    // minSpanCount must be positive. As an example, take a screen 1200 wide with a
                    // minimum of 3, so the target column is 400. A view 2000 wide tries 3→666,
                    // 4→500, 5→400 and 6→333. The score rises at 6, so the result is 5.
                    int preferredColumnWidth = screenWidth / minSpanCount;
                    int bestSpanCount = minSpanCount;
                    int bestScore = Integer.MAX_VALUE;
                    int prevScore = Integer.MAX_VALUE;
                    // Starting from minSpanCount, look for the span count that better achieves the reference column width
                    for (int i = 0; i < 9; i++) {
                        final int spanCount = minSpanCount + i;
                        final int columnWidth = viewWidth / spanCount;
                        final int score = Math.abs(columnWidth - preferredColumnWidth);
                        if (score >= bestScore) {
                            if (score > prevScore) {
                                break;
                            }
                        }
                        else {
                            bestScore = score;
                            bestSpanCount = spanCount;
                        }
                        prevScore = score;
                    }
                    return bestSpanCount;
                }
                else {
                    // On screens that are not large, the count is left as it is.
                    return minSpanCount;
                }
            }
        }
    }

    /**
     * A hook that we attach to the RecyclerView to be triggered once it gets laid out.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * The listener removes itself first so it fires only once. The deprecated method is kept
         * for SDK levels below 16.
         */
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // we no longer need to get updates on global layout
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }
}
