package com.dordemex.gemini.ui.main

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Spaces the tiles of a grid with spanCount columns evenly: spacing (in dp) between the tiles and
 * around the grid's edges. Each tile of a row takes its share of the row's spacing, so all columns
 * keep the same width.
 */
class GridItemDecorator(context: Context, spacing: Int, spanCount: Int) : RecyclerView.ItemDecoration() {

    private val spacingPx = (spacing * context.resources.displayMetrics.density).toInt()
    private val columns = spanCount

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) {
            return
        }
        val column = position % columns
        // For 2 columns and 30 px: the left tile gets 30 left and 15 right, the right tile 15 left
        // and 30 right, so the gaps at the edges and between the tiles are all 30 px.
        outRect.left = spacingPx - column * spacingPx / columns
        outRect.right = (column + 1) * spacingPx / columns
        if (position < columns) {
            outRect.top = spacingPx
        }
        outRect.bottom = spacingPx
    }
}
