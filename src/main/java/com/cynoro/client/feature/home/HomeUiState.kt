package com.cynoro.client.feature.home

import com.cynoro.client.core.model.HomeSortMode

/**
 * Home's state: the active items of every List, already filtered and sorted, with the controls
 * that shaped them. Loading until the first emission.
 */
data class HomeUiState(
    val isLoading: Boolean = true,
    val items: List<HomeTodoItem> = emptyList(),
    val sortMode: HomeSortMode = HomeSortMode.DUE_DATE,
    val searchExpanded: Boolean = false,
    val searchQuery: String = "",
    /** Non-null when the last refresh failed. */
    val refreshError: String? = null,
    val mineOnly: Boolean = false,
)
