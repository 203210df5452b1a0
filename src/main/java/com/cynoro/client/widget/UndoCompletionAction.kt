/*
 * Handles an undo tap as a Glance action callback. It takes the item id from the action
 * parameters, asks the repository to undo the archive, and then redraws every widget instance.
 */
package com.cynoro.client.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import androidx.glance.appwidget.updateAll
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.model.TodoItemId
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Undoes a completion: calls [TodoItemRepository.undoArchive] and re-pushes all widget
 * instances.
 */
class UndoCompletionAction : ActionCallback, KoinComponent {
    private val todoItems: TodoItemRepository by inject()

    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        // Unlike completion, only the item id is needed. If it is missing, the action returns
        // before undoArchive and the redraw.
        todoItems.undoArchive(TodoItemId(parameters[WidgetActionKeys.TODO_ITEM_ID] ?: return))
        CynoroWidget().updateAll(context)
    }
}
