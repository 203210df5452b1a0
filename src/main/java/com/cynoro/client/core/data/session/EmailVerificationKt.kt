@file:JvmName("EmailVerificationKt")

package com.cynoro.client.core.data.session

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
