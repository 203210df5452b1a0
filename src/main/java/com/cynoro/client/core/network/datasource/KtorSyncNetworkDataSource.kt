/*
 * Posts a sync request with Ktor and turns each failure into an ApiError. Transport failures
 * become Network, non-success statuses go through toApiError, and failures decoding the body
 * become Unexpected.
 */
package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.SyncChangesRequestBody
import com.cynoro.client.core.network.dto.SyncChangesResponseBody
import com.cynoro.client.core.network.error.ApiError
import com.cynoro.client.core.network.error.toApiError
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class KtorSyncNetworkDataSource(
    private val client: HttpClient,
) : SyncNetworkDataSource {

    override suspend fun postChanges(body: SyncChangesRequestBody): SyncChangesResponseBody {
        val response = try {
            client.post("/sync/changes") {
                setBody(body)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Network(e)
        }
        if (!response.status.isSuccess()) throw response.toApiError()
        return try {
            // The body is decoded as SyncChangesResponseBody, a type inferred from the function's
            // return type.
            response.body()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Unexpected(e)
        }
    }
}
