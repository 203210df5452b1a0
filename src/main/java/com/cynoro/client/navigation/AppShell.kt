/*
 * Builds the app's root UI: a scaffold with a bottom tab bar, a snackbar host and the navigation
 * graph, all driven by one NavHostController that AppShell creates and passes down. AppShell also
 * collects the pending-change count and builds an avatar image cache, then provides both to every
 * screen through composition locals. Two effects run beside the UI: one opens the screen named by
 * a tapped notification, and the other shows a snackbar each time ChangeSync reports refused
 * changes. Screen callbacks in AppNavHost turn user actions into route navigations or back-stack
 * pops, while navigateToTopLevel is shared by the tab bar and the invitations notification.
 */
package com.cynoro.client.navigation

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.cynoro.client.core.data.notification.NotificationTapRouter
import com.cynoro.client.core.data.profile.AvatarRepository
import com.cynoro.client.core.data.sync.ChangeSync
import com.cynoro.client.core.designsystem.component.LocalAvatarImages
import com.cynoro.client.core.designsystem.component.LocalPendingChanges
import com.cynoro.client.core.model.NotificationTarget
import com.cynoro.client.feature.home.homeScreen
import com.cynoro.client.feature.listdetail.ListDetailClosed
import com.cynoro.client.feature.listdetail.ListDetailRoute
import com.cynoro.client.feature.listdetail.listDetailScreen
import com.cynoro.client.feature.listdetail.members.MembersRoute
import com.cynoro.client.feature.listdetail.members.membersScreen
import com.cynoro.client.feature.lists.LIST_GONE_NOTICE
import com.cynoro.client.feature.lists.ListsRoute
import com.cynoro.client.feature.lists.listsScreen
import com.cynoro.client.feature.settings.settingsScreen
import com.cynoro.client.feature.todoitem.TodoItemEditRoute
import com.cynoro.client.feature.todoitem.TodoItemViewRoute
import com.cynoro.client.feature.todoitem.todoItemEditScreen
import com.cynoro.client.feature.todoitem.todoItemViewScreen
import org.koin.compose.koinInject

@Composable
fun AppShell() {
    // The controller is remembered, so the same back stack survives recomposition, and it must
    // exist before the notification effect that navigates with it.
    val navController = rememberNavController()
    OpenTappedNotifications(navController)
    val changeSync = koinInject<ChangeSync>()
    // Screens see 0 pending changes until the flow first emits, and collection pauses while the
    // lifecycle is below STARTED.
    val pendingChanges by changeSync.observePendingCount().collectAsStateWithLifecycle(initialValue = 0)
    val snackbarHostState = remember { SnackbarHostState() }
    ReportRefusedChanges(changeSync, snackbarHostState)
    Scaffold(
        bottomBar = { AppBottomBar(navController) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { innerPadding ->
        val avatarRepository = koinInject<AvatarRepository>()
        // Keyed on the repository, so the same cache is kept across recompositions and a new one
        // is built only if Koin supplies a different repository.
        val avatarImages = remember(avatarRepository) { CachedAvatarImages(avatarRepository) }
        CompositionLocalProvider(
            LocalPendingChanges provides pendingChanges,
            LocalAvatarImages provides avatarImages,
        ) {
            // The inner padding keeps screen content clear of the bottom bar.
            AppNavHost(navController, Modifier.padding(innerPadding))
        }
    }
}

/**
 * Shows a snackbar whenever the server refuses local changes and they are rolled back.
 */
@Composable
private fun ReportRefusedChanges(
    changeSync: ChangeSync,
    snackbarHostState: SnackbarHostState,
) {
    // Keyed on changeSync, so collection restarts only for a new instance; showSnackbar suspends
    // until dismissal, so the next refusal is not collected until the current snackbar is gone.
    LaunchedEffect(changeSync) {
        changeSync.refusals.collect { count ->
            snackbarHostState.showSnackbar(refusedChangesMessage(count))
        }
    }
}

/** The refusal message for [count] changes the server declined and local state rolled back. */
internal fun refusedChangesMessage(count: Int): String =
    when (count) {
        // For example, 1 gives the singular text and 3 gives "3 changes couldn't be saved — they
        // were undone"; 0 or negative counts also take the plural branch.
        1 -> "1 change couldn't be saved — it was undone"
        else -> "$count changes couldn't be saved — they were undone"
    }

/**
 * Opens the screen a tapped push notification points at, then marks that tap as consumed
 * on the [NotificationTapRouter].
 */
@Composable
private fun OpenTappedNotifications(
    navController: NavHostController,
    router: NotificationTapRouter = koinInject(),
) {
    val tapped by router.pending.collectAsStateWithLifecycle()
    // Key the effect on the destination so a new tap cancels a running one and re-runs.
    LaunchedEffect(tapped) {
        // A null value means no tap is pending, so the effect returns without navigating or
        // consuming anything.
        val destination = tapped ?: return@LaunchedEffect
        when (destination) {
            is NotificationTarget.ShowList ->
                navController.navigate(ListDetailRoute(destination.listId.value)) {
                    // Don't stack a duplicate copy of a list that is already on top.
                    launchSingleTop = true
                }
            is NotificationTarget.ShowTodoItem -> {
                // The list is pushed first so that going back from the item view lands on that
                // list rather than on whatever screen was showing.
                navController.navigate(ListDetailRoute(destination.listId.value)) { launchSingleTop = true }
                navController.navigate(TodoItemViewRoute(destination.listId.value, destination.todoItemId.value))
            }
            // Invitations switch to the lists tab with the same save-and-restore back-stack rules
            // as the bottom bar.
            NotificationTarget.ShowInvitations -> navController.navigateToTopLevel(ListsRoute)
        }
        // Clear only the target just opened; a newer tap may already be pending.
        router.consumed(destination)
    }
}

@Composable
private fun AppNavHost(
    navController: NavHostController,
    modifier: Modifier,
) {
    NavHost(
        navController = navController,
        startDestination = ListsRoute,
        modifier = modifier,
    ) {
        // From home, an item opens its view directly, with no list detail screen beneath it.
        homeScreen { listId, todoItemId ->
            navController.navigate(TodoItemViewRoute(listId.value, todoItemId.value))
        }
        listsScreen { listId -> navController.navigate(ListDetailRoute(listId.value)) }
        settingsScreen()
        listDetailScreen(
            onBack = { navController.popBackStack() },
            onAddTodoItem = { listId -> navController.navigate(TodoItemEditRoute(listId)) },
            onOpenTodoItem = { listId, todoItemId, archived -> navController.navigate(TodoItemViewRoute(listId, todoItemId, archived)) },
            onEditTodoItem = { listId, todoItemId -> navController.navigate(TodoItemEditRoute(listId, todoItemId)) },
            onManageList = { listId -> navController.navigate(MembersRoute(listId)) },
        ) { reason ->
            // Leave the list detail; if the list is gone, flag a removal notice for the screen beneath.
            navController.popBackStack(ListDetailRoute::class, inclusive = true)
            // After the pop, the current entry is the screen that was beneath list detail, so the
            // notice lands there; if the pop left no entry, the null chain sets nothing.
            if (reason == ListDetailClosed.GONE) {
                navController.currentBackStackEntry
                    ?.savedStateHandle
                    ?.set(LIST_GONE_NOTICE, true)
            }
        }
        // onListGone pops the most recent list detail inclusively, which also removes the members
        // screen stacked above it.
        membersScreen(
            onBack = { navController.popBackStack() },
            onListGone = { navController.popBackStack(ListDetailRoute::class, inclusive = true) },
        )
        todoItemViewScreen(
            onBack = { navController.popBackStack() },
            onEdit = { listId, todoItemId -> navController.navigate(TodoItemEditRoute(listId.value, todoItemId.value)) },
        )
        // The edit screen is reached from both list detail and item view, so a plain pop returns
        // to whichever one opened it.
        todoItemEditScreen(onDone = { navController.popBackStack() })
    }
}

@Composable
private fun AppBottomBar(navController: NavHostController) {
    // Reading the back stack as state recomposes the bar on every navigation, so the selected tab
    // follows the current screen.
    val backStackEntry = navController.currentBackStackEntryAsState().value
    val currentDestination = backStackEntry?.destination
    NavigationBar {
        // A tab is selected when the current destination or any parent graph has that tab's route
        // class; before any entry exists, no tab is selected.
        TopLevelDestination.entries.forEach { destination ->
            NavigationBarItem(
                selected = currentDestination?.hierarchy?.any { it.hasRoute(destination.routeClass) } == true,
                onClick = { navController.navigateToTopLevel(destination.route) },
                icon = { Icon(destination.icon, contentDescription = null) },
                label = { Text(destination.label) },
            )
        }
    }
}

/** Standard top-level switch: preserve each tab's back stack, never grow the graph. */
private fun NavHostController.navigateToTopLevel(route: Any) {
    navigate(route) {
        // Everything above the start destination is popped but saved; for example, leaving a list
        // detail opened from the lists tab for another tab saves that stack, and restoreState
        // brings it back on return.
        popUpTo(graph.findStartDestination().id) { saveState = true }
        // Re-tapping the tab already showing does not push a second copy of its route.
        launchSingleTop = true
        restoreState = true
    }
}
