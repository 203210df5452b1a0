/*
 * Runs SQL reads and writes on the AvatarEntity table through a SqlDriver. Each write runs its
 * statement, then calls notifyQueries for the AvatarEntity table. That call reaches the listeners
 * that SelectForUserQuery registered under the same table name, so any open selectForUser query
 * learns that the data changed.
 */
package com.cynoro.client.core.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class AvatarsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor columns 0 to 2 follow the SELECT column order; each !! throws if that column reads as
   * null.
   */
  public fun <T : Any> selectForUser(userId: String, mapper: (
    userId: String,
    version: Long,
    image: ByteArray,
  ) -> T): Query<T> = SelectForUserQuery(userId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getBytes(2)!!
    )
  }

  public fun selectForUser(userId: String): Query<AvatarEntity> = selectForUser(userId,
      ::AvatarEntity)

  public fun upsert(
    userId: String,
    version: Long,
    image: ByteArray,
  ): QueryResult<Long> {
    // INSERT OR REPLACE replaces any existing row that clashes on a unique key instead of failing
    // the insert.
    val result = driver.execute(865346389, """INSERT OR REPLACE INTO AvatarEntity (userId, version, image) VALUES (?, ?, ?)""",
    3) {
      bindString(0, userId)
      bindLong(1, version)
      bindBytes(2, image)
    }
    notifyQueries(865346389) { emit ->
      emit("AvatarEntity")
    }
    return result
  }

  public fun deleteForUser(userId: String): QueryResult<Long> {
    val result = driver.execute(-1268765917, """DELETE FROM AvatarEntity WHERE userId = ?""", 1)
        {
      bindString(0, userId)
    }
    notifyQueries(-1268765917) { emit ->
      emit("AvatarEntity")
    }
    return result
  }

  /**
   * Empties the whole table; listeners are notified even when no row was removed, because
   * notifyQueries runs unconditionally.
   */
  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(-2104617968, """DELETE FROM AvatarEntity""", 0)
    notifyQueries(-2104617968) { emit ->
      emit("AvatarEntity")
    }
    return result
  }

  /**
   * Listeners attach per table, not per userId, so a write for any user notifies every live
   * selectForUser query.
   */
  private inner class SelectForUserQuery<out T : Any>(
    public val userId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("AvatarEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AvatarEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-340537678, """SELECT AvatarEntity.userId, AvatarEntity.version, AvatarEntity.image FROM AvatarEntity WHERE userId = ?""",
        mapper, 1) {
      bindString(0, userId)
    }

    override fun toString(): String = "Avatars.sq:selectForUser"
  }
}
