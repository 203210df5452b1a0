package com.cynoro.client.core.designsystem.component

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The state of a single drag session.
 *
 * Each row reports its position through `reportPosition`; when the gesture starts, `startDrag`,
 * the accumulated movement goes to `onDrag`, and on release `endDrag` performs the reorder (`onMove`).
 */
class DragReorderState<T>(
    private val items: () -> List<T>,
    private val key: (T) -> Any,
    private val onMove: (item: T, after: T?, before: T?) -> Unit,
) {
    private val rowTops = mutableStateMapOf<Any, Float>()
    private val rowHeights = mutableStateMapOf<Any, Float>()

    private var draggedKey by mutableStateOf<Any?>(null)
    private var dragOffset by mutableStateOf(0f)

    fun isDragging(itemKey: Any) = draggedKey == itemKey

    /** How far the dragged row has followed the finger (px). */
    fun offsetFor(itemKey: Any): Float = if (isDragging(itemKey)) dragOffset else 0f

    internal fun reportPosition(itemKey: Any, top: Float, height: Float) {
        rowTops[itemKey] = top
        rowHeights[itemKey] = height
    }

    internal fun startDrag(itemKey: Any) {
        draggedKey = itemKey
        dragOffset = 0f
    }

    internal fun onDrag(deltaY: Float) {
        // Moves that arrive after endDrag, or before startDrag, are ignored.
        if (draggedKey != null) dragOffset += deltaY
    }

    internal fun endDrag() {
        // Read the state into locals before clearing it, so the drag always ends even when an
        // early return below skips the move.
        val draggedKey = draggedKey
        val offset = dragOffset
        this.draggedKey = null
        dragOffset = 0f

        val all = items()
        val dragged = all.firstOrNull { key(it) == draggedKey } ?: return
        // A row that never reported a top cannot be placed, so the drag ends without a move.
        val startTop = draggedKey?.let { rowTops[it] } ?: return
        val height = draggedKey?.let { rowHeights[it] } ?: 0f
        // Example: top 100, offset 70, height 40 gives centre 190, which passes a row whose centre
        // is 180.
        val draggedCenter = startTop + offset + height / 2f

        // Place it just before the first row whose centre is below the dragged row's centre.
        val others = all.filter { key(it) != draggedKey }
        // Rows with no reported top are skipped, so they never serve as an insertion point.
        val insertBefore = others.firstOrNull { item ->
            val key = key(item)
            val top = rowTops[key] ?: return@firstOrNull false
            val h = rowHeights[key] ?: 0f
            draggedCenter < top + h / 2f
        }
        // When the dragged centre is below every other centre, the row goes last, so after is the
        // final other row; otherwise after is the row just before insertBefore, or null when
        // insertBefore is the first.
        val after = if (insertBefore == null) others.lastOrNull() else others.getOrNull(others.indexOf(insertBefore) - 1)

        val currentIndex = all.indexOf(dragged)
        val currentAfter = all.getOrNull(currentIndex - 1)
        val currentBefore = all.getOrNull(currentIndex + 1)
        // `after` == null means first, `insertBefore` == null means last.
        if (after == currentAfter && insertBefore == currentBefore) return
        onMove(dragged, after, insertBefore)
    }
}
