package com.cynoro.client.feature.listdetail

import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/**
 * Registers the `composable<ListDetailRoute>` destination. The callbacks carry the String ids the
 * routes take; [onOpenTodoItem]'s flag is true for an archived item. [onClosed] runs once when
 * the List is gone, deleted or left.
 */
fun NavGraphBuilder.listDetailScreen(
    onBack: () -> Unit,
    onAddTodoItem: (String) -> Unit,
    onOpenTodoItem: (String, String, Boolean) -> Unit,
    onEditTodoItem: (String, String) -> Unit,
    onManageList: (String) -> Unit,
    onClosed: (ListDetailClosed) -> Unit,
) {
    composable<ListDetailRoute> { entry ->
        val route = entry.toRoute<ListDetailRoute>()
        // As with the members screen, the Koin definition takes the route and builds the ListId.
        val viewModel = koinViewModel<ListDetailViewModel>(parameters = { parametersOf(route) })
        ListDetailScreen(
            viewModel = viewModel,
            onBack = onBack,
            onAddTodoItem = { onAddTodoItem(route.listId) },
            onOpenTodoItem = { item, archived -> onOpenTodoItem(route.listId, item.id.value, archived) },
            onEditTodoItem = { item -> onEditTodoItem(route.listId, item.id.value) },
            onManageList = { onManageList(route.listId) },
            onClosed = onClosed,
        )
    }
}
