package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.ArchivePageResponseBody
import com.cynoro.client.core.network.dto.CreateTodoItemRequestBody
import com.cynoro.client.core.network.dto.ResortCriterion
import com.cynoro.client.core.network.dto.TodoItemResponseBody
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.JsonObject
import kotlin.time.Instant

interface TodoItemNetworkDataSource {
    suspend fun getTodoItems(listId: String): List<TodoItemResponseBody>
    suspend fun getTodoItem(listId: String, todoItemId: String): TodoItemResponseBody
    suspend fun createTodoItem(listId: String, body: CreateTodoItemRequestBody, changedAt: Instant): TodoItemResponseBody
    suspend fun patchTodoItem(listId: String, todoItemId: String, patch: JsonObject, changedAt: Instant): TodoItemResponseBody
    suspend fun deleteTodoItem(listId: String, todoItemId: String)
    /**
     * completedOn is a calendar LocalDate, unlike the changedAt Instant that create and patch
     * take.
     */
    suspend fun archiveTodoItem(listId: String, todoItemId: String, completedOn: LocalDate): TodoItemResponseBody
    suspend fun resortTodoItems(listId: String, criterion: ResortCriterion): List<TodoItemResponseBody>
    /**
     * Archived items come back one page per call, selected by a string cursor; null asks for the
     * first page.
     */
    suspend fun getArchivePage(listId: String, cursor: String?): ArchivePageResponseBody
}
