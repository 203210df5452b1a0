package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.InviteRequestBody
import com.cynoro.client.core.network.dto.InviteResponseBody
import com.cynoro.client.core.network.dto.ListResponseBody
import com.cynoro.client.core.network.error.toApiError
import com.cynoro.client.core.network.error.ApiError
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

// Each call maps transport failures to ApiError.Network, non-success statuses to the
// server's error and body decoding failures to ApiError.Unexpected.
internal class KtorInviteNetworkDataSource(
    private val client: HttpClient,
) : InviteNetworkDataSource {

    override suspend fun createInvite(
        listId: String,
        body: InviteRequestBody,
    ): InviteResponseBody {
        val response = try {
            // listId is inserted into the path as given; a value containing "/" changes which
            // route is called.
            client.post("/lists/$listId/invites") {
                setBody(body)
            }
        } catch (e: CancellationException) {
            // Coroutine cancellation must propagate unchanged; without this clause the generic
            // Exception handler below would turn a cancelled call into ApiError.Network.
            throw e
        } catch (e: ApiError) {
            // An ApiError raised while sending, for example by client configuration, passes
            // through as is rather than being wrapped as a network failure.
            throw e
        } catch (e: Exception) {
            throw ApiError.Network(e)
        }
        // The status is checked before decoding, so an error body is never parsed as an
        // InviteResponseBody.
        if (!response.status.isSuccess()) {
            throw response.toApiError()
        }
        return try {
            response.body<InviteResponseBody>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Decoding failures are reported as Unexpected, not Network, because the request
            // itself succeeded.
            throw ApiError.Unexpected(e)
        }
    }

    override suspend fun getListInvites(listId: String): List<InviteResponseBody> {
        val response = try {
            client.get("/lists/$listId/invites")
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Network(e)
        }
        if (!response.status.isSuccess()) {
            throw response.toApiError()
        }
        return try {
            // The body must be a JSON array; an empty array yields an empty list rather than an
            // error.
            response.body<List<InviteResponseBody>>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Unexpected(e)
        }
    }

    override suspend fun revokeInvite(listId: String, inviteId: String) {
        val response = try {
            client.delete("/lists/$listId/invites/$inviteId")
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Network(e)
        }
        if (!response.status.isSuccess()) {
            throw response.toApiError()
        }
        try {
            // Reading the body as Unit still consumes the response, and any failure while doing so
            // becomes ApiError.Unexpected.
            response.body<Unit>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Unexpected(e)
        }
    }

    override suspend fun getMyInvites(): List<InviteResponseBody> {
        val response = try {
            client.get("/me/invites")
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Network(e)
        }
        if (!response.status.isSuccess()) {
            throw response.toApiError()
        }
        return try {
            response.body<List<InviteResponseBody>>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Unexpected(e)
        }
    }

    override suspend fun acceptInvite(inviteId: String): ListResponseBody {
        val response = try {
            // No request body is sent; the invite id in the path is the only input.
            client.post("/me/invites/$inviteId/accept")
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Network(e)
        }
        if (!response.status.isSuccess()) {
            throw response.toApiError()
        }
        return try {
            // A successful accept returns the joined list rather than the invite.
            response.body<ListResponseBody>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Unexpected(e)
        }
    }

    override suspend fun declineInvite(inviteId: String) {
        val response = try {
            client.post("/me/invites/$inviteId/decline")
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Network(e)
        }
        if (!response.status.isSuccess()) {
            throw response.toApiError()
        }
        try {
            response.body<Unit>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Unexpected(e)
        }
    }
}
