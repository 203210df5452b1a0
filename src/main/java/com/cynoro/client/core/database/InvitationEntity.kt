/*
 * Row type for a list invitation; its Adapter supplies the column converters that store role and
 * expiresAt as strings.
 */
package com.cynoro.client.core.database

import app.cash.sqldelight.ColumnAdapter
import com.cynoro.client.core.model.Role
import kotlin.time.Instant

public data class InvitationEntity(
    val id: String,
    val listId: String,
    val listName: String,
    val listEmojiIcon: String,
    val email: String,
    val role: Role,
    val inviterName: String?,
    val expiresAt: Instant,
) {
    public class Adapter(
        public val roleAdapter: ColumnAdapter<Role, String>,
        public val expiresAtAdapter: ColumnAdapter<Instant, String>,
    )
}
