package com.cynoro.client.core.network.error

// Every failure mode a call through [apiCall] can surface, modelled as a
// sealed hierarchy so callers can `when(...)` exhaustively.
sealed class ApiError(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause) {
    // Non-2xx response. [code]/[message] come off the server's
    // `ApiErrorBody` when it can be decoded.
    class Http(
        val status: Int,
        val code: String,
        message: String,
    ) : ApiError(message)

    // Couldn't reach the server at all: the request itself failed.
    class Network(
        cause: Throwable,
    ) : ApiError("Couldn't reach the server.", cause)

    // Response succeeded but its body couldn't be decoded into the expected
    // type.
    class Unexpected(
        cause: Throwable,
    ) : ApiError("Unexpected response from the server.", cause)
}
