/*
 * Sets horizontal spacing for items that take one span in a RecyclerView laid out by
 * GridLayoutManager, so that every column gets an equal share of the parent width. The outer gap
 * sits at the grid edges and the inner gap between columns. Depending on the padding flag, the
 * spacing goes into the item view's own padding or into its item offsets. Other layout managers,
 * and items that span several columns, get no spacing from this code.
 */
package com.raltazo.common.widget.decoration

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class GridItemDecoration(private val outDecorationPadding: Int, private val inDecorationPadding: Int, private val padding: Boolean = false) :
    RecyclerView.ItemDecoration() {
  /**
   * Recomputed on each call from the current parent width and only read within that same call.
   */
  private var realItemWidth: Int = 0
  override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
    val layoutManager = parent.layoutManager
    if (layoutManager is GridLayoutManager) {
      val sizeLookup = layoutManager.spanSizeLookup
      val position = layoutManager.getPosition(view)
      // Wider items are skipped, so their outRect is left unchanged.
      if (sizeLookup.getSpanSize(position) == 1) {
        val spanCount = layoutManager.spanCount
        // Example with width 1000, outer 20, inner 10 and 3 spans: (1000-40-20)/3 = 313, so each
        // 333 cell has 20 to spare. That gives left 20/0, middle 10/10 and right 0/20, which makes
        // 10 between columns.
        realItemWidth = (parent.measuredWidth - outDecorationPadding * 2 - inDecorationPadding * (spanCount - 1)) / spanCount
        val spanIndex = sizeLookup.getSpanIndex(position, spanCount)
        if (spanIndex == 0) //最左边
        {
          if (padding) {
            // Here the view's padding takes the space and outRect keeps its incoming value, so the
            // offset space is not added as well.
            view.setPadding(outDecorationPadding, 0, parent.measuredWidth / spanCount - realItemWidth - outDecorationPadding, 0)
          } else
            outRect.set(outDecorationPadding, 0, parent.measuredWidth / spanCount - realItemWidth - outDecorationPadding, 0)
        } else if (spanIndex == spanCount - 1) // 最右边
        {
          if (padding) {
            view.setPadding(parent.measuredWidth / spanCount - realItemWidth - outDecorationPadding, 0, outDecorationPadding, 0)
          } else
            outRect.set(parent.measuredWidth / spanCount - realItemWidth - outDecorationPadding, 0, outDecorationPadding, 0)
        } else // 中间的
        {
          if (padding)
            view.setPadding((parent.measuredWidth / spanCount - realItemWidth) / 2, 0, (parent.measuredWidth / spanCount - realItemWidth) / 2, 0)
          else
            outRect.set((parent.measuredWidth / spanCount - realItemWidth) / 2, 0, (parent.measuredWidth / spanCount - realItemWidth) / 2, 0)
        }
      }
    }
  }
}
