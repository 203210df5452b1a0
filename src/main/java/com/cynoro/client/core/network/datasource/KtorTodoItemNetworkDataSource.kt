package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.CHANGED_AT_HEADER
import com.cynoro.client.core.network.dto.ArchivePageResponseBody
import com.cynoro.client.core.network.dto.ArchiveTodoItemRequestBody
import com.cynoro.client.core.network.dto.CreateTodoItemRequestBody
import com.cynoro.client.core.network.dto.ResortCriterion
import com.cynoro.client.core.network.dto.ResortTodoItemsRequestBody
import com.cynoro.client.core.network.dto.TodoItemResponseBody
import com.cynoro.client.core.network.error.ApiError
import com.cynoro.client.core.network.error.toApiError
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.JsonObject

class KtorTodoItemNetworkDataSource(
    private val client: HttpClient,
) : TodoItemNetworkDataSource {

    override suspend fun getTodoItems(listId: String): List<TodoItemResponseBody> =
        client.tryGet(path(listId))

    override suspend fun getTodoItem(listId: String, todoItemId: String): TodoItemResponseBody =
        client.tryGet(path(listId, todoItemId))

    override suspend fun getArchivePage(listId: String, cursor: String?): ArchivePageResponseBody =
        client.tryGet("${path(listId)}/archived") {
            // The parameter is left out when the cursor is null rather than sent empty.
            if (cursor != null) parameter("cursor", cursor)
        }

    override suspend fun createTodoItem(
        listId: String,
        body: CreateTodoItemRequestBody,
        changedAt: Instant,
    ): TodoItemResponseBody = client.tryPost(path(listId)) {
        // Instant.toString gives an ISO-8601 UTC timestamp for the header value.
        header(CHANGED_AT_HEADER, changedAt.toString())
        setBody(body)
    }

    override suspend fun patchTodoItem(
        listId: String,
        todoItemId: String,
        patch: JsonObject,
        changedAt: Instant,
    ): TodoItemResponseBody = client.tryPatch(path(listId, todoItemId)) {
        header(CHANGED_AT_HEADER, changedAt.toString())
        // The patch goes out as a raw JsonObject, so only the keys the caller put in it are sent.
        setBody(patch)
    }

    override suspend fun archiveTodoItem(
        listId: String,
        todoItemId: String,
        completedOn: LocalDate,
    ): TodoItemResponseBody = client.tryPost("${path(listId, todoItemId)}/archive") {
        setBody(ArchiveTodoItemRequestBody(completedOn))
    }

    override suspend fun deleteTodoItem(listId: String, todoItemId: String) {
        // Decoding to Unit means the response body is not used, but a non-2xx status still throws.
        client.tryDelete<Unit>(path(listId, todoItemId))
    }

    override suspend fun resortTodoItems(
        listId: String,
        criterion: ResortCriterion,
    ): List<TodoItemResponseBody> = client.tryPost("${path(listId)}/resort") {
        // The response is decoded as the full list of items rather than a single item.
        setBody(ResortTodoItemsRequestBody(criterion))
    }

    private fun path(listId: String) = "/lists/$listId/todo-items"

    private fun path(listId: String, todoItemId: String) = "${path(listId)}/$todoItemId"

    /**
     * These wrappers are inline with a reified T so that apiCall can decode into the caller's
     * declared type. The default empty block adds no headers or parameters.
     */
    private suspend inline fun <reified T> HttpClient.tryGet(
        urlString: String,
        block: HttpRequestBuilder.() -> Unit = {},
    ): T = apiCall { get(urlString, block) }

    private suspend inline fun <reified T> HttpClient.tryPost(
        urlString: String,
        block: HttpRequestBuilder.() -> Unit = {},
    ): T = apiCall { post(urlString, block) }

    private suspend inline fun <reified T> HttpClient.tryPatch(
        urlString: String,
        block: HttpRequestBuilder.() -> Unit = {},
    ): T = apiCall { patch(urlString, block) }

    private suspend inline fun <reified T> HttpClient.tryDelete(
        urlString: String,
        block: HttpRequestBuilder.() -> Unit = {},
    ): T = apiCall { delete(urlString, block) }

    // Transport failures become ApiError.Network, non-2xx responses are mapped by toApiError,
    // and body decoding failures become ApiError.Unexpected.
    private suspend inline fun <reified T> apiCall(request: () -> HttpResponse): T {
        val response = try {
            request()
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Network(e)
        }
        // The status is checked before decoding, so an error response body is never parsed as T.
        if (!response.status.isSuccess()) throw response.toApiError()
        return try {
            response.body()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Unexpected(e)
        }
    }
}
