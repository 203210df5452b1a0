package com.cynoro.client.core.network.auth

import java.util.Base64
import kotlin.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Reads claims from a JWT's payload (the base64url middle segment) without verifying the
 * signature. Anything unreadable gives null.
 */
object JwtUtil {
    /** The `exp` claim, in seconds since the epoch. */
    fun expiresAt(jwt: String): Instant? = claim(jwt, "exp")?.longOrNull?.let { Instant.fromEpochSeconds(it) }

    /** The `sub` claim: the user id. */
    fun subject(jwt: String): String? = claim(jwt, "sub")?.contentOrNull

    private fun claim(jwt: String, name: String): JsonPrimitive? = runCatching {
        val payload = String(Base64.getUrlDecoder().decode(jwt.split('.')[1]), Charsets.UTF_8)
        Json.parseToJsonElement(payload).jsonObject[name]?.jsonPrimitive
    }.getOrNull()
}
