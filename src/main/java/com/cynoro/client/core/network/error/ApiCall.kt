package com.cynoro.client.core.network.error

import com.cynoro.client.core.network.dto.ApiErrorBody
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

// Runs one HTTP request and maps the outcome onto success (decoded body) or a
// typed [ApiError].
//
// - 2xx            -> return the decoded body
// - any non-2xx    -> [ApiError.Http], built from the `ApiErrorBody` envelope
// - request itself throws -> [ApiError.Network]
// - body that can't be decoded into T -> [ApiError.Unexpected]
//
// `CancellationException` is always rethrown, never converted - coroutine
// cancellation must keep propagating.
suspend inline fun <reified T> HttpClient.apiCall(request: HttpClient.() -> HttpResponse): T =
    safeCall(request).bodyOrThrow()

// First half of [apiCall]: sends the request; a request that throws becomes
// [ApiError.Network].
suspend inline fun HttpClient.safeCall(request: HttpClient.() -> HttpResponse): HttpResponse =
    try {
        request()
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (apiError: ApiError) {
        throw apiError
    } catch (transportFailure: Exception) {
        throw ApiError.Network(transportFailure)
    }

// Second half of [apiCall]: a non-2xx status becomes [ApiError.Http], a body
// that can't be decoded into T becomes [ApiError.Unexpected].
suspend inline fun <reified T> HttpResponse.bodyOrThrow(): T {
    // Checked before decoding so an error envelope is never decoded as T and misreported as
    // Unexpected.
    if (!status.isSuccess()) {
        throw toApiError()
    }

    return try {
        body<T>()
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (decodingFailure: Exception) {
        throw ApiError.Unexpected(decodingFailure)
    }
}

// Best-effort parse of `ApiErrorBody`; a non-2xx body that doesn't match
// still yields an [ApiError.Http] built from the HTTP status, never a
// decoding crash.
suspend fun HttpResponse.toApiError(): ApiError.Http {
    val apiErrorBody =
        try {
            body<ApiErrorBody>()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (decodingFailure: Exception) {
            null
        }
    // For example, an undecodable 404 body gives code "HTTP_404" and the status description as
    // message.
    return ApiError.Http(
        status = status.value,
        code = apiErrorBody?.code ?: "HTTP_${status.value}",
        message = apiErrorBody?.message ?: status.description,
    )
}
