package com.cynoro.client.core.data.widget

import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.data.repository.PreferencesRepository
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.session.SessionState
import com.cynoro.client.core.model.HomeSortMode
import com.cynoro.client.core.model.sortedForHome
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.datetime.LocalDate

/**
 * Everything the home-screen widget needs from the data layer, collapsed into
 * one [HomeWidgetState] stream. It combines the existing repository `Flow`s, so
 * any change to items, lists or urgency weights flows into the widget's render
 * path.
 *
 * All lists are shown together as one board; at most [MAX_ROWS] rows are
 * handed over.
 */
class HomeWidgetSource(
  private val sessionManager: SessionManager,
  private val todoItems: TodoItemRepository,
  private val lists: ListRepository,
  private val preferences: PreferencesRepository,
) {

  fun observe(
    mode: HomeSortMode,
    today: () -> LocalDate,
  ): Flow<HomeWidgetState> =
    sessionManager.state.flatMapLatest { session ->
      if (session !is SessionState.LoggedIn) {
        // Signing out switches straight to SignedOut; flatMapLatest drops the previous user's
        // combined stream.
        flowOf(HomeWidgetState.SignedOut)
      } else {
        combine(
          todoItems.observeAllActiveTodoItems(),
          todoItems.observeUndoableCompletions(),
          lists.observeLists(),
          preferences.observeUrgencyWeights(),
        ) { activeRaw, undoableRaw, listsAll, weights ->
          val todayDate = today()
          // Built from the raw undoable list, not the displayed one, so an item both active and
          // undoable still renders as in its undo window.
          val undoableIds = undoableRaw.map { it.id }.toSet()
          val activeIds = activeRaw.map { it.id }.toSet()
          // Items still inside their undo window stay on the list even when
          // they're no longer in the active set.
          val displayed = activeRaw + undoableRaw.filter { it.id !in activeIds }
          // A missing list id or missing emoji both yield a null listEmoji.
          val emojiByListId = listsAll.associate { it.id to it.emojiIcon }
          // Hidden items are dropped before sorting and counting, so they take no row and don't
          // count toward activeCount.
          val rawMatching = displayed.filter { item -> !item.isHiddenOn(todayDate) }

          val sorted = rawMatching.sortedForHome(
            mode = mode,
            today = todayDate,
            weights = weights,
          )

          // activeCount uses every matching item, not just the first MAX_ROWS, so with eight shown
          // items and none undoable it is 8 while rows holds 5.
          HomeWidgetState.Items(
            rows =
              sorted.take(MAX_ROWS).map { item ->
                HomeWidgetRow(
                  item = item,
                  listEmoji = emojiByListId[item.listId],
                  inUndoWindow = item.id in undoableIds,
                )
              },
            // Every shown item that isn't mid-check-off.
            activeCount = rawMatching.count { it.id !in undoableIds },
          )
        }
      }
    }

  companion object {
    // Most rows the widget shows.
    const val MAX_ROWS = 5
  }
}
