/*
 * Handles a tap on a widget row as a Glance action callback. It reads the item id and list id that
 * the row carried, passes them to the repository, and then redraws every widget instance.
 */
package com.cynoro.client.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import androidx.glance.appwidget.updateAll
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.TodoItemId
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Completes a widget row: requests the archive via [TodoItemRepository.requestArchive]
 * and then re-pushes all widget instances.
 */
class CompleteAction : ActionCallback, KoinComponent {
    private val todoItems: TodoItemRepository by inject()

    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        // If either id is missing, the action returns without touching the repository or
        // redrawing.
        val id = parameters[WidgetActionKeys.TODO_ITEM_ID] ?: return
        val listId = parameters[WidgetActionKeys.LIST_ID] ?: return
        todoItems.requestArchive(ListId(listId), TodoItemId(id))
        // This runs only after requestArchive has returned.
        CynoroWidget().updateAll(context)
    }
}
