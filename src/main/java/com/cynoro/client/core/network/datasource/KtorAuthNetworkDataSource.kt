/*
 * Sends the account requests (register, login, token refresh, logout, email verification) through
 * one injected HttpClient and turns each outcome into a return value or a thrown ApiError. The
 * four POST methods share three steps: send the request in a try that sorts out transport
 * failures, reject any non-success status, then decode the body in a second try. verifyEmail
 * decides from the status code alone and never reads the body. The class holds no state besides
 * the client, so calls are independent and need no set order.
 */
package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.auth.AuthTokens
import com.cynoro.client.core.network.dto.LoginRequestBody
import com.cynoro.client.core.network.dto.MessageResponseBody
import com.cynoro.client.core.network.dto.RefreshRequestBody
import com.cynoro.client.core.network.dto.RegisterRequestBody
import com.cynoro.client.core.network.error.ApiError
import com.cynoro.client.core.network.error.toApiError
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/**
 * Ktor-backed implementation of [AuthNetworkDataSource].
 *
 * Error contract: a failure to get a response is wrapped in [ApiError.Network],
 * a non-success status is converted to [ApiError] via [toApiError], and a
 * failure while reading the body is wrapped in [ApiError.Unexpected].
 * `CancellationException` is rethrown untouched.
 *
 * `/auth/verify` reports the outcome as a value: success means verified,
 * 400 means the token was rejected, any other status is an [ApiError.Http].
 */
class KtorAuthNetworkDataSource(
    private val client: HttpClient,
) : AuthNetworkDataSource {
    override suspend fun register(
        email: String,
        password: String,
        displayName: String,
    ): String {
        val response = try {
            client.post("/auth/register") {
                setBody(RegisterRequestBody(email, password, displayName))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Network(e)
        }
        // The status is checked before decoding, so an error response never reaches the
        // MessageResponseBody decoder; its details come from toApiError instead.
        if (!response.status.isSuccess()) {
            throw response.toApiError()
        }
        // A successful status with a body that fails to decode is reported as Unexpected, not as a
        // network failure.
        val body = try {
            response.body<MessageResponseBody>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Unexpected(e)
        }
        // Only the server's message text is returned; the rest of the body is dropped.
        return body.message
    }

    override suspend fun login(
        email: String,
        password: String,
    ): AuthTokens {
        val response = try {
            client.post("/auth/login") { setBody(LoginRequestBody(email, password)) }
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
        // Returns the decoded AuthTokens as they are; storing them is left to the caller.
        return try {
            response.body<AuthTokens>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Unexpected(e)
        }
    }

    /**
     * Uses the same three steps as login, with the refresh token as the request body.
     */
    override suspend fun refresh(refreshToken: String): AuthTokens {
        val response = try {
            client.post("/auth/refresh") { setBody(RefreshRequestBody(refreshToken)) }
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
            response.body<AuthTokens>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Unexpected(e)
        }
    }

    override suspend fun logout(refreshToken: String) {
        val response = try {
            client.post("/auth/logout") { setBody(RefreshRequestBody(refreshToken)) }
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
        // Decoding the body as Unit still runs through the body read, so a failure there surfaces
        // as Unexpected rather than being ignored.
        try {
            response.body<Unit>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Unexpected(e)
        }
    }

    override suspend fun verifyEmail(token: String): Boolean {
        val response = try {
            client.get("/auth/verify") {
                parameter("token", token)
                // Asks for HTML, but the response body is never read; only the status matters.
                accept(ContentType.Text.Html)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Network(e)
        }
        // For example, 204 gives true, 400 gives false, and 404 throws ApiError.Http(404,
        // "HTTP_404", "Not Found").
        return when {
            response.status.isSuccess() -> true
            response.status == HttpStatusCode.BadRequest -> false
            else -> throw ApiError.Http(
                response.status.value,
                "HTTP_${response.status.value}",
                response.status.description,
            )
        }
    }
}
