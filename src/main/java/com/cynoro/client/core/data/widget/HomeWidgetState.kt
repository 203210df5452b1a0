package com.cynoro.client.core.data.widget

/**
 * Everything the home-screen widget can show, collapsed into one snapshot.
 */
sealed interface HomeWidgetState {

  /** No signed-in user. */
  data object SignedOut : HomeWidgetState

  /**
   * rows may be empty while signed in; activeCount can exceed rows.size.
   */
  data class Items(
    val rows: List<HomeWidgetRow>,
    /** Shown items that aren't inside their undo window. */
    val activeCount: Int,
  ) : HomeWidgetState
}
