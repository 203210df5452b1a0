/*
 * Wraps an HttpClient to list, change the role of, and remove members of a list under
 * /lists/{listId}/members. Each method sends one request, turns a non-success status into an error
 * via toApiError, then decodes the body. Failures reach callers as ApiError types, while coroutine
 * cancellation propagates unchanged.
 */
package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.ChangeMemberRoleRequestBody
import com.cynoro.client.core.network.dto.MemberResponseBody
import com.cynoro.client.core.network.error.ApiError
import com.cynoro.client.core.network.error.toApiError
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class KtorMemberNetworkDataSource(
    private val client: HttpClient,
) : MemberNetworkDataSource {

    override suspend fun getMembers(listId: String): List<MemberResponseBody> {
        // Transport failures become ApiError.Network; API errors pass through unchanged.
        val response = try {
            client.get(path(listId))
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ApiError) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Network(e)
        }
        // The status is checked before decoding, so an error payload is never parsed as the
        // success type.
        if (!response.status.isSuccess()) throw response.toApiError()
        // A successful response whose body cannot be decoded into the expected list becomes
        // ApiError.Unexpected rather than Network.
        return try {
            response.body()
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            throw ApiError.Unexpected(e)
        }
    }

    override suspend fun changeMemberRole(
        listId: String,
        userId: String,
        body: ChangeMemberRoleRequestBody,
    ): MemberResponseBody {
        val response = try {
            // The response to this PATCH is decoded below as the member's updated state.
            client.patch(path(listId, userId)) { setBody(body) }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ApiError) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Network(e)
        }
        if (!response.status.isSuccess()) throw response.toApiError()
        return try {
            response.body()
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            throw ApiError.Unexpected(e)
        }
    }

    override suspend fun removeMember(listId: String, userId: String) {
        val response = try {
            client.delete(path(listId, userId))
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ApiError) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Network(e)
        }
        if (!response.status.isSuccess()) throw response.toApiError()
        try {
            // The body is read as Unit, so a failure while reading a successful response still
            // becomes ApiError.Unexpected.
            response.body<Unit>()
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            throw ApiError.Unexpected(e)
        }
    }

    private fun path(listId: String) = "/lists/$listId/members"

    /**
     * For listId "a" and userId "b" this yields "/lists/a/members/b".
     */
    private fun path(listId: String, userId: String) = "${path(listId)}/$userId"
}
