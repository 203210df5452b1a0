/*
 * Each write encodes updatedAt to text through the adapter and emits "ListEntity" afterwards; list
 * rows are removed only by the two delete calls here.
 */
package com.cynoro.client.core.database

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import kotlin.time.Instant

/**
 * Writes ListEntity rows. Lists are read through MembershipsQueries.selectListsForUser, which
 * listens on this table too.
 */
class ListsQueries(
  driver: SqlDriver,
  private val ListEntityAdapter: ListEntity.Adapter,
) : TransacterImpl(driver) {
  public fun insertOrReplace(
    id: String,
    name: String,
    emojiIcon: String,
    updatedAt: Instant,
  ): QueryResult<Long> {
    // INSERT OR REPLACE swaps a row with the same id for the new one, so all four columns must be
    // given even when only one changed.
    val result = driver.execute(-976254300, """
        |INSERT OR REPLACE INTO ListEntity (id, name, emojiIcon, updatedAt)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, id)
          bindString(1, name)
          bindString(2, emojiIcon)
          bindString(3, ListEntityAdapter.updatedAtAdapter.encode(updatedAt))
        }
    notifyQueries(-976254300) { emit ->
      emit("ListEntity")
    }
    return result
  }

  /**
   * Removes the lists that no membership row points at any more.
   */
  public fun deleteWithoutMembership(): QueryResult<Long> {
    // Reads MembershipEntity as it is now, so run it after the memberships are rewritten; with
    // that table empty, every list is deleted.
    val result = driver.execute(1296717143, """
        |DELETE FROM ListEntity
        |WHERE id NOT IN (SELECT listId FROM MembershipEntity)
        """.trimMargin(), 0)
    notifyQueries(1296717143) { emit ->
      emit("ListEntity")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(781906281, """DELETE FROM ListEntity""", 0)
    notifyQueries(781906281) { emit ->
      emit("ListEntity")
    }
    return result
  }
}
