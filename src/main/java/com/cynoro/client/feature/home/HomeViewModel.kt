package com.cynoro.client.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.cynoro.client.core.data.repository.HomeFilterRepository
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.data.repository.PreferencesRepository
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.session.SessionState
import com.cynoro.client.core.model.HomeSortMode
import com.cynoro.client.core.model.UrgencyWeights
import com.cynoro.client.core.model.sortedForHome

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import kotlin.time.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

class HomeViewModel(
    private val todoItemRepository: TodoItemRepository,
    private val listRepository: ListRepository,
    private val preferencesRepository: PreferencesRepository,
    private val homeFilter: HomeFilterRepository,
    private val sessionManager: SessionManager,
) : ViewModel() {

    /**
     * Sort mode and search state live only in memory, unlike the mine-only flag, which goes
     * through homeFilter.
     */
    private val controls = MutableStateFlow(HomeControls())
    private val refreshError = MutableStateFlow<String?>(null)

    /**
     * Emits the default HomeUiState() until every input has emitted, and stops collecting the
     * sources 5 seconds after the last subscriber leaves.
     */
    val uiState: StateFlow<HomeUiState> = combine(
        todoItemRepository.observeAllActiveTodoItems(),
        listRepository.observeLists(),
        combine(controls, homeFilter.observeMineOnly()) { ctrl, mine -> ctrl to mine },
        refreshError,
        preferencesRepository.observeUrgencyWeights(),
    ) { todos, lists, (ctrl, mine), errorMsg, weights ->
        val userId = (sessionManager.state.value as? SessionState.LoggedIn)?.userId
        val listsById = lists.associateBy { it.id }
        // Today is read on each emission, so a date change only shows once some input emits again.
        val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
        val visible = todos
            .filterNot { it.isHiddenOn(today) }
            .filter { todo -> todo.title.contains(ctrl.searchQuery, ignoreCase = true) }
            .let { matching ->
                if (mine) {
                    matching.filter { todo ->
                        val assigneeId = todo.assigneeId
                        if (assigneeId == null) userId == null else (userId != null && assigneeId == userId)
                    }
                } else matching
            }
            .sortedForHome(ctrl.sortMode, today, weights ?: UrgencyWeights())
            .map { HomeTodoItem(item = it, list = listsById[it.listId]) }
        HomeUiState(
            isLoading = false,
            items = visible,
            sortMode = ctrl.sortMode,
            searchExpanded = ctrl.searchExpanded,
            searchQuery = ctrl.searchQuery,
            refreshError = errorMsg,
            mineOnly = mine,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), HomeUiState())

    init {
        viewModelScope.launch { refreshAll() }
    }

    private suspend fun refreshAll() {
        preferencesRepository.refresh()
        // This result is kept and checked later, so the per-list refreshes still run when the list
        // sync fails.
        val listsSync = listRepository.refresh()
        // Re-read the cached lists after the refresh.
        val lists = listRepository.observeLists().first()
        // Each list's refresh runs concurrently, and coroutineScope waits for all of them; a
        // failure is kept as a Boolean.
        val perListFailed = coroutineScope {
            lists
                .map { list -> async { todoItemRepository.refresh(list.id).isFailure } }
                .awaitAll()
        }
        refreshError.value =
            if (listsSync.isFailure || perListFailed.any { it }) {
                "Couldn't refresh everything — showing what's cached."
            } else null
    }

    fun onMineOnlyToggle() {
        // This flips the currently displayed value, which stays false until the first state
        // emission.
        val next = !uiState.value.mineOnly
        viewModelScope.launch { homeFilter.setMineOnly(next) }
    }

    fun onSortModeSelected(mode: HomeSortMode) {
        controls.update { it.copy(sortMode = mode) }
    }

    fun onSearchToggle() {
        controls.update {
            // Closing the search also clears the query, so the list is no longer filtered by it.
            if (it.searchExpanded) it.copy(searchExpanded = false, searchQuery = "")
            else it.copy(searchExpanded = true)
        }
    }

    fun onSearchQueryChange(query: String) {
        controls.update { it.copy(searchQuery = query) }
    }

    private companion object {
        const val STOP_TIMEOUT_MILLIS = 5_000L
    }
}
