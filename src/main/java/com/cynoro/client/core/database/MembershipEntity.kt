/*
 * Row model tying a user to a list with a role, an ordering key and an update time.
 */
package com.cynoro.client.core.database

import app.cash.sqldelight.ColumnAdapter
import com.cynoro.client.core.model.Role
import kotlin.time.Instant

data class MembershipEntity(
    val id: String,
    val userId: String,
    val listId: String,
    val role: Role,
    val orderingKey: String,
    val updatedAt: Instant,
) {
    /**
     * Carries the column adapters that convert role and updatedAt to and from stored strings.
     */
    class Adapter(
        val roleAdapter: ColumnAdapter<Role, String>,
        val updatedAtAdapter: ColumnAdapter<Instant, String>,
    )
}
