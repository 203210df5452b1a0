package com.cynoro.client.core.designsystem.component

import org.junit.Assert.assertEquals
import org.junit.Test

class DragReorderStateTest {
    private val moves = mutableListOf<Triple<String, String?, String?>>()
    private val state = DragReorderState(
        items = { listOf("a", "b", "c") },
        key = { it },
        onMove = { item, after, before -> moves += Triple(item, after, before) },
    )

    /** Rows 100 px high, one under the other; drags [key] by [dy] and drops it. */
    private fun drag(key: String, dy: Float) {
        // Row i's top is i*100, so the centres are 50, 150 and 250. Positions are reported again
        // on every drag.
        listOf("a", "b", "c").forEachIndexed { i, row -> state.reportPosition(row, i * 100f, 100f) }
        state.startDrag(key)
        state.onDrag(dy)
        state.endDrag()
    }

    @Test fun aDropLandsBeforeTheFirstRowWhoseCentreIsBelowTheDraggedCentre() {
        drag("a", 20f) // still above b's centre: no move
        drag("a", 160f) // between b and c
        drag("c", -300f) // above everything: first
        drag("a", 400f) // below everything: last
        state.onDrag(50f) // after the drop: ignored
        state.endDrag()
        // Example: a dragged by 160 has its centre at 210, below b's 150 and above c's 250, so it
        // moves after b and before c.
        assertEquals(listOf(Triple("a", "b", "c"), Triple("c", null, "a"), Triple("a", "c", null)), moves)
    }
}
