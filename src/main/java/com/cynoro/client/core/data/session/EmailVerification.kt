package com.cynoro.client.core.data.session

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * The e-mail verification channel: deep link → token → verify call → outcome.
 * Verification itself never changes [SessionState].
 */
interface EmailVerification {
    /** The link awaiting verification, or null. */
    val pending: StateFlow<VerificationLink?>

    /** Emits once an e-mail has been successfully verified. */
    val verified: Flow<Unit>

    /** Holds the token; idempotent while the same token is still pending. */
    fun open(token: String)

    /** Calls the network and maps the boolean to an outcome; errors surface as Result.failure. */
    suspend fun verify(token: String): Result<VerificationOutcome>

    /** Clears the pending link. [verified] true also fires the [verified] signal. */
    fun close(token: String, verified: Boolean)
}

/**
 * Extracts the token from a `scheme://host/auth/verify?token=…` link. Anything else,
 * including a missing or empty `token` parameter, yields null.
 */
fun verificationTokenFrom(link: String?): String? {
    val path = link?.substringAfter("://", missingDelimiterValue = "")
        ?.substringAfter('/', missingDelimiterValue = "")
        ?.substringBefore('?')
        ?.substringBefore('#')
    val onVerifyPath = path?.trimEnd('/') == VERIFY_PATH
    if (link == null || !onVerifyPath) return null
    val query = link.substringAfter('?', missingDelimiterValue = "").substringBefore('#')
    return query.split('&')
        .firstOrNull { it.startsWith(TOKEN_PARAM) }
        ?.removePrefix(TOKEN_PARAM)
        ?.takeIf { it.isNotEmpty() }
}

private const val VERIFY_PATH = "auth/verify"
private const val TOKEN_PARAM = "token="
