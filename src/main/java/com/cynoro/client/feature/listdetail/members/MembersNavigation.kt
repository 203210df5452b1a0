package com.cynoro.client.feature.listdetail.members

import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/**
 * Registers the `composable<MembersRoute>` destination. Its args are read via
 * `toRoute<MembersRoute>()` and handed to the Koin-resolved view model.
 */
fun NavGraphBuilder.membersScreen(
    onBack: () -> Unit,
    onListGone: () -> Unit,
) {
    composable<MembersRoute> { entry ->
        val route = entry.toRoute<MembersRoute>()
        // The route is passed as a Koin parameter, so the view model's definition must accept a
        // MembersRoute; the instance is scoped to this back stack entry.
        val viewModel = koinViewModel<MembersViewModel>(parameters = { parametersOf(route) })
        MembersScreen(
            viewModel = viewModel,
            onBack = onBack,
            onListGone = onListGone,
        )
    }
}
