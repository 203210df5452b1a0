package com.cynoro.client.feature.todoitem

import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import com.cynoro.client.core.data.attachment.AttachmentFiles
import com.cynoro.client.core.data.notification.NotificationCapabilities
import com.cynoro.client.core.data.repository.ArchiveRepository
import com.cynoro.client.core.data.repository.AttachmentRepository
import com.cynoro.client.core.data.repository.MembershipRepository
import com.cynoro.client.core.data.repository.SubitemRepository
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.TodoItemId
import com.cynoro.client.feature.todoitem.edit.TodoItemEditScreen
import com.cynoro.client.feature.todoitem.edit.TodoItemEditViewModel
import com.cynoro.client.feature.todoitem.view.TodoItemViewScreen
import com.cynoro.client.feature.todoitem.view.TodoItemViewViewModel
import com.cynoro.client.feature.todoitem.view.ViewedTodoItem
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.module.Module
import org.koin.core.module.dsl.viewModel
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

/** Koin graph wiring for item view + edit; the route is passed in as the first parameter. */
val todoItemFeatureModule: Module =
    module {
        // The destructured route must be the first parametersOf value; a missing or differently
        // typed parameter makes resolution fail.
        viewModel { (route: TodoItemViewRoute) ->
            TodoItemViewViewModel(
                ViewedTodoItem(ListId(route.listId), TodoItemId(route.todoItemId), route.archived),
                get<TodoItemRepository>(),
                get<SubitemRepository>(),
                get<AttachmentRepository>(),
                get<AttachmentFiles>(),
                get<ArchiveRepository>(),
            )
        }
        viewModel { (route: TodoItemEditRoute) ->
            TodoItemEditViewModel(
                listId = ListId(route.listId),
                initialTodoItemId = route.todoItemId?.let(::TodoItemId),
                todoItemRepository = get<TodoItemRepository>(),
                subitemRepository = get<SubitemRepository>(),
                membershipRepository = get<MembershipRepository>(),
                capabilities = get<NotificationCapabilities>(),
                attachmentRepository = get<AttachmentRepository>(),
                attachmentFiles = get<AttachmentFiles>(),
            )
        }
    }

/**
 * onEdit gets the ids parsed from this destination's route, not any id the ViewModel may hold.
 */
fun NavGraphBuilder.todoItemViewScreen(onBack: () -> Unit, onEdit: (ListId, TodoItemId) -> Unit) {
    composable<TodoItemViewRoute> { entry ->
        val route = entry.toRoute<TodoItemViewRoute>()
        // Converted once per composition so the onEdit lambda below captures typed ids rather than
        // raw strings.
        val listId = ListId(route.listId)
        val todoItemId = TodoItemId(route.todoItemId)
        // The ViewModel is scoped to this back stack entry, so the route parameter is only read
        // when the ViewModel is first created and recompositions reuse it.
        val vm: TodoItemViewViewModel = koinViewModel { parametersOf(route) }
        TodoItemViewScreen(viewModel = vm, onBack = onBack, onEdit = { onEdit(listId, todoItemId) })
    }
}

fun NavGraphBuilder.todoItemEditScreen(onDone: () -> Unit) {
    composable<TodoItemEditRoute> { entry ->
        val route = entry.toRoute<TodoItemEditRoute>()
        // Same resolution path as the view screen, so the edit factory receives this route as its
        // first parameter.
        val vm: TodoItemEditViewModel = koinViewModel { parametersOf(route) }
        TodoItemEditScreen(viewModel = vm, onDone = onDone)
    }
}
