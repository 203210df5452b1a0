/*
 * Calls the list endpoints through a Ktor HttpClient. Every method sends its request through
 * apiCall, which rethrows cancellation, wraps transport failures, turns non-success statuses into
 * ApiError and decodes the body into the reified return type.
 */
package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.CreateListRequestBody
import com.cynoro.client.core.network.dto.ListResponseBody
import com.cynoro.client.core.network.dto.UpdateListRequestBody
import com.cynoro.client.core.network.error.ApiError
import com.cynoro.client.core.network.error.toApiError
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class KtorListNetworkDataSource(
    private val client: HttpClient,
) : ListNetworkDataSource {

    override suspend fun getLists(): List<ListResponseBody> = apiCall { client.get("/lists") }
    override suspend fun createList(body: CreateListRequestBody): ListResponseBody = apiCall { client.post("/lists") { setBody(body) } }
    override suspend fun updateList(listId: String, body: UpdateListRequestBody): ListResponseBody = apiCall { client.patch("/lists/$listId") { setBody(body) } }
    /**
     * Passing Unit as the type keeps the same status check, and no value is returned.
     */
    override suspend fun deleteList(listId: String) { apiCall<Unit> { client.delete("/lists/$listId") } }
    override suspend fun leaveList(listId: String, userId: String) { apiCall<Unit> { client.delete("/lists/$listId/members/$userId") } }
}

// Sends the request and maps transport failures, error statuses and body decoding failures to ApiError.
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
    // For example, a 404 is thrown here and never reaches body().
    if (!response.status.isSuccess()) throw response.toApiError()
    return try {
        response.body()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        throw ApiError.Unexpected(e)
    }
}
