package com.melnolia.tablasounds.tabladrums.tablaringtone;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid that, on attach, picks the column count whose width is closest to the default column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

  /**
   * Weak, so a detached RecyclerView is not kept alive by its layout manager.
   */
  protected WeakReference<RecyclerView> recyclerView =
      new WeakReference<>(null);

  /**
   * Set only through the setSpanCount override. It has no initializer, so a value set during the
   * superclass constructor is kept.
   */
  protected int spanCount;

  /**
   * The column count given to the constructor. Every computation starts from it.
   */
  protected final int defaultSpanCount;

  /**
   * The listener still waiting for the first layout, if any.
   */
  private ColumnLayoutListener layoutListener;

  public ColumnGridLayoutManager(Context context, int columns) {
    super(context, columns);
    defaultSpanCount = columns;
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    this.spanCount = spanCount;
  }

  @Override
  public void onAttachedToWindow(RecyclerView view) {
    super.onAttachedToWindow(view);

    recyclerView = new WeakReference<>(view);
    // The constructor's count is the starting point, so a later attach adds no columns.
    setSpanCount(computeSpanCount(defaultSpanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view,
                                   RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    // Otherwise a listener waiting for a layout that never came stays with the window.
    view.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    recyclerView = new WeakReference<>(null);
  }

  protected final int computeSpanCount(int defaultNumColumns) {
    RecyclerView view = recyclerView.get();

    if (view == null) {
      return defaultNumColumns;
    }

    if (view.getWidth() == 0) {
      // not laid out yet: recompute once the width is known
      layoutListener = new ColumnLayoutListener(view);
      view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

      return defaultNumColumns;
    }

    Context context = view.getContext();

    if (!LayoutUtils.usesAdaptiveColumns(context)) {
      return defaultNumColumns;
    }

    // default column width
    final int defaultColumnWidth = LayoutUtils
        .getDefaultGridWidth(context)
        / defaultNumColumns;

    final int containerWidth = view.getWidth();

    // Number of columns that results in columns
    // closest to default width
    int smallestDifference = Integer.MAX_VALUE;
    // Example: default grid width 900 with 3 columns gives 300. For a container of 1200, 3 columns
    // give 400 (off by 100), 4 give 300 (off by 0), 5 give 240 (off by 60). The difference rose,
    // so the loop stops and 4 is chosen.
    int prevDifference = Integer.MAX_VALUE;
    int selectedColCount = defaultNumColumns;

    // Try out column counts from one up to 8 above the default
    for (int i = 1 - defaultNumColumns; i < 9; i++) {
      int colCount = defaultNumColumns + i;

      int columnWidth = containerWidth / colCount;

      int difference = Math.abs(columnWidth
          - defaultColumnWidth);

      if (difference < smallestDifference) {
        smallestDifference = difference;
        selectedColCount = colCount;
      }

      // Differences fall and then rise, so the first rise ends the search.
      if (difference > prevDifference) {
        break;
      }

      prevDifference = difference;
    }

    return selectedColCount;
  }

  protected final class ColumnLayoutListener
      implements ViewTreeObserver.OnGlobalLayoutListener {

    private RecyclerView recyclerView;

    public ColumnLayoutListener(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @Override
    public final void onGlobalLayout() {
      // Before Jelly Bean the removal method had this older name.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        // Removed before recomputing so that the listener runs only once per registration.
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }

      ((GridLayoutManager) recyclerView.getLayoutManager())
          .setSpanCount(computeSpanCount(defaultSpanCount));
    }
  }
}
