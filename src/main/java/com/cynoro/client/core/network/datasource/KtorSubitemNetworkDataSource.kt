package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.CHANGED_AT_HEADER
import com.cynoro.client.core.network.dto.CreateSubitemRequestBody
import com.cynoro.client.core.network.dto.SubitemResponseBody
import com.cynoro.client.core.network.error.ApiError
import com.cynoro.client.core.network.error.toApiError
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.CancellationException
import kotlin.time.Instant

internal class KtorSubitemNetworkDataSource(
    private val client: HttpClient,
) : SubitemNetworkDataSource {

    override suspend fun getSubitems(listId: String, todoItemId: String): List<SubitemResponseBody> =
        client.executeApi<List<SubitemResponseBody>> {
            url(path(listId, todoItemId))
            method = HttpMethod.Get
        }

    override suspend fun createSubitem(
        listId: String,
        todoItemId: String,
        body: CreateSubitemRequestBody,
        changedAt: Instant,
    ): SubitemResponseBody =
        client.executeApi<SubitemResponseBody> {
            method = HttpMethod.Post
            url(path(listId, todoItemId))
            // Instant.toString gives an ISO-8601 timestamp, so the header carries that text form.
            header(CHANGED_AT_HEADER, changedAt.toString())
            setBody(body)
        }

    override suspend fun patchSubitem(
        listId: String,
        todoItemId: String,
        subitemId: String,
        patch: JsonObject,
        changedAt: Instant,
    ): SubitemResponseBody =
        client.executeApi<SubitemResponseBody> {
            method = HttpMethod.Patch
            url(path(listId, todoItemId, subitemId))
            header(CHANGED_AT_HEADER, changedAt.toString())
            setBody(patch)
        }

    override suspend fun deleteSubitem(
        listId: String,
        todoItemId: String,
        subitemId: String,
    ) = client.executeApiWithoutBody {
        method = HttpMethod.Delete
        url(path(listId, todoItemId, subitemId))
    }

    /**
     * Sends the request and decodes the body as [T]. Transport failures become
     * [ApiError.Network], non-success statuses are mapped through [toApiError]
     * and decoding failures become [ApiError.Unexpected].
     */
    private suspend inline fun <reified T> HttpClient.executeApi(
        block: HttpRequestBuilder.() -> Unit,
    ): T {
        val response = try {
            HttpStatement(HttpRequestBuilder().apply(block), this).execute()
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Network(e)
        }
        // The status is checked before decoding, so an error response is mapped by toApiError and
        // is never read as T.
        if (!response.status.isSuccess()) {
            throw response.toApiError()
        }
        // Cancellation while reading the body is also let through; any other decoding failure
        // becomes ApiError.Unexpected.
        return try {
            response.body<T>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Unexpected(e)
        }
    }

    private suspend inline fun HttpClient.executeApiWithoutBody(
        block: HttpRequestBuilder.() -> Unit,
    ) {
        // Decodes as Unit, so delete goes through the same status and error mapping without
        // returning a value.
        executeApi<Unit>(block)
    }

    private fun path(listId: String, todoItemId: String): String =
        "/lists/$listId/todo-items/$todoItemId/subitems"

    /**
     * With subitemId "c" this appends "/c" to the collection path.
     */
    private fun path(listId: String, todoItemId: String, subitemId: String): String =
        "${path(listId, todoItemId)}/$subitemId"
}
