/*
 * Holds home sort and search state; defaults to due-date order, with search collapsed and empty.
 */
package com.cynoro.client.feature.home

import com.cynoro.client.core.model.HomeSortMode

internal data class HomeControls(
    val sortMode: HomeSortMode = HomeSortMode.DUE_DATE,
    val searchExpanded: Boolean = false,
    val searchQuery: String = "",
)
