/*
 * Adds the home destination to a navigation graph and supplies a Koin module that provides
 * HomeViewModel.
 */
package com.cynoro.client.feature.home

import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.TodoItemId
import org.koin.core.module.Module
import org.koin.core.module.dsl.viewModelOf
import org.koin.dsl.module

fun NavGraphBuilder.homeScreen(
    onOpenTodoItem: (ListId, TodoItemId) -> Unit,
) {
    // The serializable HomeRoute type keys this destination, so navigating with HomeRoute shows
    // HomeScreen.
    composable<HomeRoute> {
        HomeScreen(onOpenTodoItem = onOpenTodoItem)
    }
}

val homeFeatureModule: Module = module {
    viewModelOf(::HomeViewModel)
}
