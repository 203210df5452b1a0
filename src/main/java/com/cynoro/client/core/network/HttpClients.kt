package com.cynoro.client.core.network

import com.cynoro.client.core.network.auth.TokenManager
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.statement.request
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * The trailing space matters, since the prefix is stripped from the Authorization header to
 * recover the raw token.
 */
private const val BEARER_PREFIX = "Bearer "

/** Shared json instance for wire serialization — ignores unknown keys. */
val CynoroJson: Json = Json { ignoreUnknownKeys = true }

/**
 * Public client for unauthenticated endpoints; it carries no bearer auth.
 */
fun createPublicHttpClient(
    config: NetworkConfig,
    engine: HttpClientEngine? = null,
    serverClock: ServerClock? = null,
): HttpClient = createHttpClient(config, engine, serverClock) {}

/**
 * Authenticated client: attaches the bearer access token, and on a 401 asks
 * [TokenManager] to refresh. A failed refresh yields no tokens.
 */
fun createAuthenticatedHttpClient(
    config: NetworkConfig,
    tokenManager: TokenManager,
    engine: HttpClientEngine? = null,
    serverClock: ServerClock? = null,
): HttpClient = createHttpClient(config, engine, serverClock) {
    install(Auth) {
        bearer {
            // Ask TokenManager for the tokens on every request instead of
            // caching them in the Auth plugin.
            cacheTokens = false
            // A null result sends the request without an Authorization header.
            loadTokens {
                tokenManager.tokensForRequest()?.let {
                    BearerTokens(
                        accessToken = it.accessToken,
                        refreshToken = it.refreshToken,
                    )
                }
            }
            // Returning null from this block means the 401 is passed through to the caller.
            refreshTokens {
                // Present the token of the request that got the 401, not the
                // provider's current one.
                val refreshedFrom = response.request.headers[HttpHeaders.Authorization]
                    ?.removePrefix(BEARER_PREFIX)
                // A missing Authorization header passes null to the token manager.
                tokenManager.refreshAfterUnauthorized(refreshedFrom)?.let {
                    BearerTokens(
                        accessToken = it.accessToken,
                        refreshToken = it.refreshToken,
                    )
                }
            }
        }
    }
}

private fun createHttpClient(
    config: NetworkConfig,
    engine: HttpClientEngine?,
    serverClock: ServerClock?,
    block: HttpClientConfig<*>.() -> Unit,
): HttpClient {
    // The caller's block runs last, so its plugins and settings come after the shared defaults.
    val configure: HttpClientConfig<*>.() -> Unit = {
        defaultRequest {
            url(config.apiBaseUrl)
            contentType(ContentType.Application.Json)
        }
        install(ContentNegotiation) { json(CynoroJson) }
        if (serverClock != null) install(serverClockPlugin(serverClock))
        block()
    }
    // Tests can pass an engine such as a mock; otherwise the default engine is used.
    return if (engine != null) HttpClient(engine, configure) else HttpClient(configure)
}
