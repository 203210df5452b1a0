/*
 * Keeps a local copy of invitations in the InvitationEntity table. Reads hand each row's columns
 * by position to a mapper, decoding role and expiresAt through the adapter given to the
 * constructor. insert encodes the same two fields through that same adapter, so encode and decode
 * must stay in step. Every write then emits "InvitationEntity" through notifyQueries, which
 * re-runs any observed selectAll. Transactions come from TransacterImpl, so a clear and a refill
 * can run as one unit.
 */
package com.cynoro.client.core.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import com.cynoro.client.core.model.Role
import kotlin.time.Instant

/**
 * Reads and writes the cached invitations in InvitationEntity.
 */
class InvitationsQueries(
  driver: SqlDriver,
  private val InvitationEntityAdapter: InvitationEntity.Adapter,
) : TransacterImpl(driver) {
  /**
   * Expired rows are returned too; callers drop them.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    listId: String,
    listName: String,
    listEmojiIcon: String,
    email: String,
    role: Role,
    inviterName: String?,
    expiresAt: Instant,
  ) -> T): Query<T> = Query(-896859768, arrayOf("InvitationEntity"), driver, "Invitations.sq",
      "selectAll", """
  |SELECT InvitationEntity.id, InvitationEntity.listId, InvitationEntity.listName, InvitationEntity.listEmojiIcon, InvitationEntity.email, InvitationEntity.role, InvitationEntity.inviterName, InvitationEntity.expiresAt
  |FROM InvitationEntity
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      InvitationEntityAdapter.roleAdapter.decode(cursor.getString(5)!!),
      cursor.getString(6),
      InvitationEntityAdapter.expiresAtAdapter.decode(cursor.getString(7)!!)
    )
  }

  /**
   * Uses the InvitationEntity constructor as the mapper, so its parameters must take the eight
   * columns in the order the SELECT lists them.
   */
  public fun selectAll(): Query<InvitationEntity> = selectAll(::InvitationEntity)

  /**
   * A plain INSERT: a repeated id fails, so callers clear the table first in the same transaction.
   */
  public fun insert(
    id: String,
    listId: String,
    listName: String,
    listEmojiIcon: String,
    email: String,
    role: Role,
    inviterName: String?,
    expiresAt: Instant,
  ): QueryResult<Long> {
    // The 8 is the placeholder count and must match the eight question marks and the bind calls at
    // indexes 0 to 7.
    val result = driver.execute(1938632292, """
        |INSERT INTO InvitationEntity (id, listId, listName, listEmojiIcon, email, role, inviterName, expiresAt)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindString(0, id)
          bindString(1, listId)
          bindString(2, listName)
          bindString(3, listEmojiIcon)
          bindString(4, email)
          bindString(5, InvitationEntityAdapter.roleAdapter.encode(role))
          // A null inviterName is bound as SQL NULL, and selectAll reads column 6 without !!, so
          // it comes back as null.
          bindString(6, inviterName)
          bindString(7, InvitationEntityAdapter.expiresAtAdapter.encode(expiresAt))
        }
    notifyQueries(1938632292) { emit ->
      emit("InvitationEntity")
    }
    return result
  }

  /**
   * A missing id deletes no row, yet listeners are still notified.
   */
  public fun deleteById(id: String): QueryResult<Long> {
    val result = driver.execute(-599665211, """DELETE FROM InvitationEntity WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-599665211) { emit ->
      emit("InvitationEntity")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(1758837219, """DELETE FROM InvitationEntity""", 0)
    notifyQueries(1758837219) { emit ->
      emit("InvitationEntity")
    }
    return result
  }
}
