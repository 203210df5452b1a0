package com.cynoro.client.core.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import kotlin.time.Instant

/**
 * Reads and writes SubitemEntity rows; done is stored as INTEGER 0/1.
 */
class SubitemsQueries(
  driver: SqlDriver,
  private val SubitemEntityAdapter: SubitemEntity.Adapter,
) : TransacterImpl(driver) {
  /**
   * Columns arrive by position: done through getBoolean, and the two timestamps through the
   * adapter's decode.
   */
  public fun <T : Any> selectForTodoItem(todoItemId: String, mapper: (
    id: String,
    todoItemId: String,
    title: String,
    done: Boolean,
    orderingKey: String,
    createdAt: Instant,
    updatedAt: Instant,
  ) -> T): Query<T> = SelectForTodoItemQuery(todoItemId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getBoolean(3)!!,
      cursor.getString(4)!!,
      SubitemEntityAdapter.createdAtAdapter.decode(cursor.getString(5)!!),
      SubitemEntityAdapter.updatedAtAdapter.decode(cursor.getString(6)!!)
    )
  }

  public fun selectForTodoItem(todoItemId: String): Query<SubitemEntity> =
      selectForTodoItem(todoItemId, ::SubitemEntity)

  /**
   * One row always comes back, holding null when the item has no subitems.
   */
  public fun <T : Any> maxOrderingKeyForTodoItem(todoItemId: String, mapper: (String?) -> T): Query<T> =
      MaxOrderingKeyForTodoItemQuery(todoItemId) { cursor ->
    mapper(
      cursor.getString(0)
    )
  }

  /**
   * T must be non-null, so the possibly null key travels inside MaxOrderingKeyForTodoItem rather
   * than on its own.
   */
  public fun maxOrderingKeyForTodoItem(todoItemId: String): Query<MaxOrderingKeyForTodoItem> =
      maxOrderingKeyForTodoItem(todoItemId, ::MaxOrderingKeyForTodoItem)

  public fun insertOrReplace(
    id: String,
    todoItemId: String,
    title: String,
    done: Boolean,
    orderingKey: String,
    createdAt: Instant,
    updatedAt: Instant,
  ): QueryResult<Long> {
    // The whole row is replaced, createdAt included, so a re-insert of an existing subitem must
    // pass its original createdAt to keep it.
    val result = driver.execute(-595383727, """
        |INSERT OR REPLACE INTO SubitemEntity (id, todoItemId, title, done, orderingKey, createdAt, updatedAt)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindString(0, id)
          bindString(1, todoItemId)
          bindString(2, title)
          bindBoolean(3, done)
          bindString(4, orderingKey)
          bindString(5, SubitemEntityAdapter.createdAtAdapter.encode(createdAt))
          bindString(6, SubitemEntityAdapter.updatedAtAdapter.encode(updatedAt))
        }
    notifyQueries(-595383727) { emit ->
      emit("SubitemEntity")
    }
    return result
  }

  /**
   * Like the TodoItemEntity updates, the field updates leave updatedAt alone.
   */
  public fun updateTitle(title: String, id: String): QueryResult<Long> {
    val result = driver.execute(437001078, """UPDATE SubitemEntity SET title = ? WHERE id = ?""", 2) {
          bindString(0, title)
          bindString(1, id)
        }
    notifyQueries(437001078) { emit ->
      emit("SubitemEntity")
    }
    return result
  }

  /**
   * Binds done with bindBoolean, the same 0/1 form that insertOrReplace writes.
   */
  public fun updateDone(done: Boolean, id: String): QueryResult<Long> {
    val result = driver.execute(-840420274, """UPDATE SubitemEntity SET done = ? WHERE id = ?""", 2) {
          bindBoolean(0, done)
          bindString(1, id)
        }
    notifyQueries(-840420274) { emit ->
      emit("SubitemEntity")
    }
    return result
  }

  /**
   * The new key takes effect in both reads at once: selectForTodoItem re-sorts by it, and
   * maxOrderingKeyForTodoItem may now return it.
   */
  public fun updateOrderingKey(orderingKey: String, id: String): QueryResult<Long> {
    val result = driver.execute(382925280,
        """UPDATE SubitemEntity SET orderingKey = ? WHERE id = ?""", 2) {
          bindString(0, orderingKey)
          bindString(1, id)
        }
    notifyQueries(382925280) { emit ->
      emit("SubitemEntity")
    }
    return result
  }

  /**
   * Removes one subitem; an unknown id deletes nothing but still notifies.
   */
  public fun deleteById(id: String): QueryResult<Long> {
    val result = driver.execute(108504562, """DELETE FROM SubitemEntity WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(108504562) { emit ->
      emit("SubitemEntity")
    }
    return result
  }

  /**
   * Clears one item's subitems and leaves the item row itself alone.
   */
  public fun deleteAllForTodoItem(todoItemId: String): QueryResult<Long> {
    val result = driver.execute(698968001, """DELETE FROM SubitemEntity WHERE todoItemId = ?""", 1) {
          bindString(0, todoItemId)
        }
    notifyQueries(698968001) { emit ->
      emit("SubitemEntity")
    }
    return result
  }

  public fun deleteWithoutTodoItem(): QueryResult<Long> {
    val result = driver.execute(-1304707409, """
        |DELETE FROM SubitemEntity
        |WHERE todoItemId NOT IN (SELECT id FROM TodoItemEntity)
        """.trimMargin(), 0)
    notifyQueries(-1304707409) { emit ->
      emit("SubitemEntity")
    }
    return result
  }

  /**
   * Empties the table for every item at once.
   */
  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(-69817790, """DELETE FROM SubitemEntity""", 0)
    notifyQueries(-69817790) { emit ->
      emit("SubitemEntity")
    }
    return result
  }

  private inner class SelectForTodoItemQuery<out T : Any>(
    public val todoItemId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("SubitemEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("SubitemEntity", listener = listener)
    }

    /**
     * Keys compare as text, so "b" sorts after "ab", and two equal keys come back in no fixed
     * order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2093699045, """
    |SELECT SubitemEntity.id, SubitemEntity.todoItemId, SubitemEntity.title, SubitemEntity.done, SubitemEntity.orderingKey, SubitemEntity.createdAt, SubitemEntity.updatedAt
    |FROM SubitemEntity
    |WHERE todoItemId = ?
    |ORDER BY orderingKey ASC
    """.trimMargin(), mapper, 1) {
      bindString(0, todoItemId)
    }

    override fun toString(): String = "Subitems.sq:selectForTodoItem"
  }

  private inner class MaxOrderingKeyForTodoItemQuery<out T : Any>(
    public val todoItemId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on the same table, so a key read before an insert is replaced by a fresh one once
     * the insert notifies.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("SubitemEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("SubitemEntity", listener = listener)
    }

    /**
     * max() also compares keys as text, so with "ab" and "b" present it returns "b", the key that
     * selectForTodoItem lists last.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1194247920,
        """SELECT max(orderingKey) AS maxKey FROM SubitemEntity WHERE todoItemId = ?""", mapper, 1) {
      bindString(0, todoItemId)
    }

    override fun toString(): String = "Subitems.sq:maxOrderingKeyForTodoItem"
  }
}
