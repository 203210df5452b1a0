/*
 * Holds which user belongs to which list, with the role, the user's orderingKey and updatedAt, and
 * joins it with ListEntity to yield a user's lists. Role and updatedAt are encoded to text on
 * insert and decoded on read by the same membership adapter. The list read is its own Query
 * subclass, which binds userId each time it runs and listens on both tables. Each write here emits
 * "MembershipEntity".
 */
package com.cynoro.client.core.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import com.cynoro.client.core.model.Role
import kotlin.time.Instant

/**
 * Reads and writes MembershipEntity rows, and reads a user's lists through their memberships.
 */
class MembershipsQueries(
  driver: SqlDriver,
  private val MembershipEntityAdapter: MembershipEntity.Adapter,
) : TransacterImpl(driver) {
  /**
   * Role, orderingKey and updatedAt come from the membership row; role and updatedAt are decoded
   * with the membership adapters.
   */
  public fun <T : Any> selectListsForUser(userId: String, mapper: (
    id: String,
    name: String,
    emojiIcon: String,
    role: Role,
    orderingKey: String,
    updatedAt: Instant,
  ) -> T): Query<T> = SelectListsForUserQuery(userId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      MembershipEntityAdapter.roleAdapter.decode(cursor.getString(3)!!),
      cursor.getString(4)!!,
      MembershipEntityAdapter.updatedAtAdapter.decode(cursor.getString(5)!!)
    )
  }

  /**
   * Maps each joined row into SelectListsForUser, whose constructor takes the six columns in
   * SELECT order.
   */
  public fun selectListsForUser(userId: String): Query<SelectListsForUser> =
      selectListsForUser(userId, ::SelectListsForUser)

  public fun insertOrReplace(
    id: String,
    userId: String,
    listId: String,
    role: Role,
    orderingKey: String,
    updatedAt: Instant,
  ): QueryResult<Long> {
    // A row that clashes with an existing one is replaced whole rather than merged, so every
    // column comes from this call.
    val result = driver.execute(797531995, """
        |INSERT OR REPLACE INTO MembershipEntity (id, userId, listId, role, orderingKey, updatedAt)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          bindString(0, id)
          bindString(1, userId)
          bindString(2, listId)
          bindString(3, MembershipEntityAdapter.roleAdapter.encode(role))
          bindString(4, orderingKey)
          bindString(5, MembershipEntityAdapter.updatedAtAdapter.encode(updatedAt))
        }
    notifyQueries(797531995) { emit ->
      emit("MembershipEntity")
    }
    return result
  }

  /**
   * Leaves the ListEntity rows behind; ListsQueries.deleteWithoutMembership removes the ones that
   * no membership still points at.
   */
  public fun deleteAllForUser(userId: String): QueryResult<Long> {
    val result = driver.execute(1478681337, """DELETE FROM MembershipEntity WHERE userId = ?""", 1) {
          bindString(0, userId)
        }
    notifyQueries(1478681337) { emit ->
      emit("MembershipEntity")
    }
    return result
  }

  /**
   * Drops the list's memberships for every user, not only one; the ListEntity row stays.
   */
  public fun deleteForList(listId: String): QueryResult<Long> {
    val result = driver.execute(-1747473626, """DELETE FROM MembershipEntity WHERE listId = ?""", 1) {
          bindString(0, listId)
        }
    notifyQueries(-1747473626) { emit ->
      emit("MembershipEntity")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(1289704459, """DELETE FROM MembershipEntity""", 0)
    notifyQueries(1289704459) { emit ->
      emit("MembershipEntity")
    }
    return result
  }

  /**
   * Joins two tables, so a write to either re-runs it.
   */
  private inner class SelectListsForUserQuery<out T : Any>(
    public val userId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registering on "ListEntity" as well means that renaming a list re-runs this query, though no
     * membership changed.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("ListEntity", "MembershipEntity", listener = listener)
    }

    /**
     * Must name the same two tables as addListener, or the listener stays attached to one of them.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("ListEntity", "MembershipEntity", listener = listener)
    }

    /**
     * The rows come back in the user's own order, ascending membership orderingKey.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1309026637, """
    |SELECT ListEntity.id, ListEntity.name, ListEntity.emojiIcon, MembershipEntity.role, MembershipEntity.orderingKey, MembershipEntity.updatedAt
    |FROM MembershipEntity
    |JOIN ListEntity ON ListEntity.id = MembershipEntity.listId
    |WHERE MembershipEntity.userId = ?
    |ORDER BY MembershipEntity.orderingKey ASC
    """.trimMargin(), mapper, 1) {
      // This is the only placeholder, bound from userId on every run. The inner JOIN skips
      // memberships whose list row is absent, and orderingKey compares as text, so "10" sorts
      // before "9".
      bindString(0, userId)
    }

    override fun toString(): String = "Memberships.sq:selectListsForUser"
  }
}
