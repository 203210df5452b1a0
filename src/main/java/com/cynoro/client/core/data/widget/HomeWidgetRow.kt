package com.cynoro.client.core.data.widget

import com.cynoro.client.core.model.TodoItem

/**
 * One row the home-screen widget renders — the item, its list's emoji (null
 * when the list is unknown or has none), and whether it's still inside its
 * undo window.
 */
data class HomeWidgetRow(
  val item: TodoItem,
  val listEmoji: String?,
  val inUndoWindow: Boolean,
)
