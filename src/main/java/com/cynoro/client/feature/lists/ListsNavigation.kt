/*
 * Registers the Lists destination in the navigation graph and provides its view model through
 * Koin. Another destination can set a boolean in this entry's saved state, and when it turns true
 * the view model is told the list is gone.
 */
package com.cynoro.client.feature.lists

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.cynoro.client.core.model.ListId
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.module.dsl.viewModelOf
import org.koin.dsl.module

/**
 * SavedStateHandle key flagging that a list is gone; consumed once via [ListsViewModel.onListGone]
 * and then reset to false.
 */
const val LIST_GONE_NOTICE = "listGoneNotice"

val listsFeatureModule =
    module {
        viewModelOf(::ListsViewModel)
    }

fun NavGraphBuilder.listsScreen(onOpenList: (ListId) -> Unit) {
    composable<ListsRoute> { entry ->
        val model: ListsViewModel = koinViewModel()
        val listGone by entry.savedStateHandle.getStateFlow(LIST_GONE_NOTICE, false).collectAsStateWithLifecycle()
        LaunchedEffect(listGone) {
            if (listGone) {
                model.onListGone()
                // Clearing the flag keeps the notice from firing again when this effect restarts.
                entry.savedStateHandle[LIST_GONE_NOTICE] = false
            }
        }
        ListsScreen(onOpenList = onOpenList, viewModel = model)
    }
}
