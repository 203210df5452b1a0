/*
 * Serializable set of the three statuses that ChangeResultBody reports.
 */
package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
enum class ChangeStatus {
    APPLIED,
    STALE,
    REJECTED,
}
