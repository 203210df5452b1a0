package com.cynoro.client.core.data.sync

/**
 * The result of one send.
 */
sealed interface SendOutcome {
    /** The server accepted the request; the enclosed snapshot can be adopted locally. */
    data class Accepted(val state: ServerState) : SendOutcome

    /** The server refused the request; there is no snapshot. */
    data class Refused(val code: String) : SendOutcome

    /** The server could not be reached. */
    data object Unreachable : SendOutcome
}
