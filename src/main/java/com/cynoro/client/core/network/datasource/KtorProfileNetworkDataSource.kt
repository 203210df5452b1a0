/*
 * Wraps four profile endpoints as suspend calls on a shared HttpClient, each one following the
 * same two-stage sequence. First the request is sent, and anything thrown there is sorted into
 * cancellation, an existing ApiError, or a network failure. Only a response whose status passes
 * isSuccess goes on to the second stage, where the body is decoded under its own error handling.
 * Callers therefore receive a decoded value or an ApiError, and coroutine cancellation propagates
 * unchanged.
 */
package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.MeResponseBody
import com.cynoro.client.core.network.error.ApiError
import com.cynoro.client.core.network.error.toApiError
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentDisposition
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/**
 * Ktor implementation. Contains no DTO→domain mapping: transport failures become
 * [ApiError.Network], failed statuses are mapped via [toApiError], and body
 * decoding failures become [ApiError.Unexpected].
 */
internal class KtorProfileNetworkDataSource(private val client: HttpClient) : ProfileNetworkDataSource {

    /**
     * Fetches the signed-in profile with GET /me and decodes it as MeResponseBody.
     */
    override suspend fun getMe(): MeResponseBody {
        val response = try {
            client.get("/me")
        } catch (e: CancellationException) {
            // Cancellation is rethrown first so that a cancelled coroutine stops, rather than
            // reporting a network failure.
            throw e
        } catch (e: ApiError) {
            // An ApiError raised inside the client pipeline keeps its type, and this clause must
            // stay above the Exception clause or it would be rewrapped as Network.
            throw e
        } catch (e: Exception) {
            throw ApiError.Network(e)
        }
        // The status is checked before decoding, so an error body such as a 404 payload is never
        // parsed as MeResponseBody.
        if (!response.status.isSuccess()) throw response.toApiError()
        return try {
            response.body<MeResponseBody>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Unexpected(e)
        }
    }

    /**
     * Uploads a new avatar with PUT and returns the updated profile, decoded the same way as
     * getMe.
     */
    override suspend fun uploadAvatar(
        fileName: String,
        contentType: String?,
        content: ByteArray,
    ): MeResponseBody {
        // The file is sent as a single multipart part named "file".
        val response = try {
            client.put("/me/avatar") {
                // Drop any preset Content-Type so MultiPartFormDataContent sets its own
                // (multipart/form-data with the boundary).
                headers.remove(HttpHeaders.ContentType)
                setBody(
                    MultiPartFormDataContent(
                        formData {
                            append(
                                key = "file",
                                value = content,
                                headers = Headers.build {
                                    // The filename parameter is placed in the part's
                                    // Content-Disposition header.
                                    append(
                                        HttpHeaders.ContentDisposition,
                                        ContentDisposition.File.withParameter(ContentDisposition.Parameters.FileName, fileName).toString(),
                                    )
                                    // A null contentType leaves the part with no Content-Type
                                    // header at all, rather than an empty one.
                                    if (contentType != null) append(HttpHeaders.ContentType, contentType)
                                },
                            )
                        },
                    ),
                )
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
            response.body<MeResponseBody>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Unexpected(e)
        }
    }

    /**
     * Deletes the caller's avatar and returns nothing; success is signalled only by the absence of
     * an exception.
     */
    override suspend fun removeAvatar() {
        val response = try {
            client.delete("/me/avatar")
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Network(e)
        }
        if (!response.status.isSuccess()) throw response.toApiError()
        try {
            // The body is still read as Unit, so a failure while consuming it surfaces as
            // Unexpected instead of passing silently.
            response.body<Unit>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Unexpected(e)
        }
    }

    /**
     * Downloads the raw avatar bytes of any user by id; a non-success status goes to toApiError
     * before any bytes are read.
     */
    override suspend fun downloadAvatar(userId: String): ByteArray {
        val response = try {
            client.get("/users/$userId/avatar")
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Network(e)
        }
        if (!response.status.isSuccess()) throw response.toApiError()
        return try {
            // The entire image is buffered in memory as a single array.
            response.body<ByteArray>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Unexpected(e)
        }
    }
}
