/*
 * Reads preferences with GET and updates them with PATCH, both against one shared path. Each call
 * runs the same sequence: send the request, translate thrown exceptions, reject a non-success
 * status, then decode the body into PreferencesResponseBody. Coroutine cancellation is rethrown
 * untouched. The class holds no state beyond the injected client, so the calls can be made in any
 * order.
 */
package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.PreferencesResponseBody
import com.cynoro.client.core.network.dto.UpdatePreferencesRequestBody
import com.cynoro.client.core.network.error.ApiError
import com.cynoro.client.core.network.error.toApiError
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/**
 * Ktor-backed HTTP implementation of the preferences wire calls.
 *
 * Transport failures become [ApiError.Network], non-success responses are
 * mapped via [toApiError], and body decoding failures become [ApiError.Unexpected].
 */
public class KtorPreferencesNetworkDataSource(
    private val client: HttpClient,
) : PreferencesNetworkDataSource {

    override suspend fun getPreferences(): PreferencesResponseBody {
        val response = try {
            client.get(PATH)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ApiError) {
            throw e
        } catch (t: Exception) {
            throw ApiError.Network(t)
        }
        // isSuccess accepts only 2xx codes. For example, a 404 is converted by toApiError and
        // decoding is never attempted.
        if (!response.status.isSuccess()) throw response.toApiError()
        return try {
            response.body<PreferencesResponseBody>()
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Exception) {
            // Decoding failures, such as a body that does not match the DTO, become Unexpected
            // rather than Network.
            throw ApiError.Unexpected(t)
        }
    }

    /**
     * Uses the same error translation as getPreferences and returns the decoded response body.
     */
    override suspend fun updatePreferences(
        body: UpdatePreferencesRequestBody,
    ): PreferencesResponseBody {
        val response = try {
            client.patch {
                url(PATH)
                setBody(body)
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ApiError) {
            throw e
        } catch (t: Exception) {
            throw ApiError.Network(t)
        }
        if (!response.status.isSuccess()) throw response.toApiError()
        return try {
            response.body<PreferencesResponseBody>()
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Exception) {
            throw ApiError.Unexpected(t)
        }
    }

    private companion object {
        /**
         * The relative path is shared by both the GET and PATCH calls.
         */
        const val PATH = "/me/preferences"
    }
}
