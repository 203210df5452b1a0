package com.cynoro.client.core.data.error

import com.cynoro.client.core.network.error.ApiError

/**
 * A failed data call as the repositories report it: refused by the server ([Rejected]), the
 * server not reached ([Offline]), or anything else ([Unexpected]).
 */
sealed class DataError(message: String?, cause: Throwable? = null) : Exception(message, cause) {
    /**
     * The server refused the call with [code]. [status] is the HTTP status, null for a refusal
     * raised on the device.
     */
    class Rejected(val code: String, message: String?, val status: Int? = null) : DataError(message) {
        /**
         * False for a refusal that may pass on a later try: server trouble (5xx), a timeout or
         * rate limit (408, 429) or an expired session (401).
         */
        fun isPermanent(): Boolean = status == null || (status !in 500..599 && status !in TRANSIENT_STATUSES)
    }

    /**
     * The network cause is kept, so its message doubles as this error's message.
     */
    class Offline(cause: Throwable) : DataError(cause.message, cause)

    class Unexpected(cause: Throwable) : DataError(cause.message, cause)

    private companion object {
        /**
         * These count as transient on top of every 5xx: a 404 is permanent, while a 401, 429 or
         * 503 is not.
         */
        val TRANSIENT_STATUSES = setOf(401, 408, 429)
    }
}

/** Maps a network failure onto a [DataError]; a [DataError] is returned as it is. */
fun Throwable.toDataError(): DataError = when (this) {
    is DataError -> this
    is ApiError.Http -> DataError.Rejected(code, message, status)
    is ApiError.Network -> DataError.Offline(cause ?: this)
    else -> DataError.Unexpected(this)
}
