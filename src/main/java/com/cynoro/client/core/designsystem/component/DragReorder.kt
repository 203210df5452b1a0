package com.cynoro.client.core.designsystem.component

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.zIndex

/**
 * A [DragReorderState] over the latest [items]. [onReorder] gets the moved item and its new
 * neighbours in the order the state gives them: the row it now follows, then the row it now
 * precedes (null at either end).
 */
@Composable
fun <T> rememberDragReorderState(
    items: List<T>,
    keyOf: (T) -> Any,
    onReorder: (T, T?, T?) -> Unit,
): DragReorderState<T> {
    // These let the state built once below always read the newest items, key function and callback
    // without being rebuilt.
    val currentItems by rememberUpdatedState(items)
    val currentKeyOf by rememberUpdatedState(keyOf)
    val currentOnReorder by rememberUpdatedState(onReorder)
    // There are no keys, so the same state lives as long as the composable and a drag in progress
    // survives recomposition.
    return remember {
        DragReorderState(
            items = { currentItems },
            key = { currentKeyOf(it) },
            onMove = { item, after, before -> currentOnReorder(item, after, before) },
        )
    }
}

/**
 * Makes a row take part in [state]'s drag: it reports where it is laid out (before the drag's
 * translation, which the state adds itself), follows the finger while dragged, and draws above
 * its neighbours meanwhile.
 */
fun Modifier.dragReorderRow(state: DragReorderState<*>, key: Any): Modifier = this
    .zIndex(if (state.isDragging(key)) 1f else 0f)
    .onGloballyPositioned {
        // Placed before graphicsLayer, so the reported y leaves out the drag translation.
        state.reportPosition(key, it.positionInRoot().y, it.size.height.toFloat())
    }
    .graphicsLayer { translationY = state.offsetFor(key) }

/** The handle that drags the row [key]: a vertical drag on it moves the row, release drops it. */
fun Modifier.dragHandle(state: DragReorderState<*>, key: Any): Modifier = pointerInput(state, key) {
    // Consuming each change stops a scrolling parent from also taking the drag. A cancel ends the
    // drag just as a release does.
    detectVerticalDragGestures(
        onDragStart = { state.startDrag(key) },
        onDragEnd = { state.endDrag() },
        onDragCancel = { state.endDrag() },
        onVerticalDrag = { change, dragAmount ->
            change.consume()
            state.onDrag(dragAmount)
        },
    )
}
