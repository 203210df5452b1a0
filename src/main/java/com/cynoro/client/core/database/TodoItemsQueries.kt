package com.cynoro.client.core.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

import com.cynoro.client.core.model.Priority

import kotlin.time.Instant

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * The adapter is used by every read and by each write that touches dates, times, priority or
 * timestamps. The driver goes to TransacterImpl, which exposes it as driver to the methods below.
 */
public class TodoItemsQueries(
  driver: SqlDriver,
  private val TodoItemEntityAdapter: TodoItemEntity.Adapter,
) : TransacterImpl(driver) {
  /**
   * Reads one list's items sorted by orderingKey. SQLite compares these as text, so "a10" sorts
   * before "a9". The mapper gets the columns in SELECT order, with assigneeAvatarVersion last at
   * index 14. A NULL in id, listId, title, orderingKey, createdAt or updatedAt fails the !! check
   * while the row is being mapped. A NULL in a nullable adapted column skips its adapter and
   * yields null.
   */
  public fun <T : Any> selectForList(listId: String, mapper: (
    id: String,
    listId: String,
    title: String,
    description: String?,
    dueDate: LocalDate?,
    dueTime: LocalTime?,
    priority: Priority?,
    orderingKey: String,
    assigneeId: String?,
    assigneeName: String?,
    seriesId: String?,
    revealDate: LocalDate?,
    createdAt: Instant,
    updatedAt: Instant,
    assigneeAvatarVersion: Long?,
  ) -> T): Query<T> = SelectForListQuery(listId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)?.let { TodoItemEntityAdapter.dueDateAdapter.decode(it) },
      cursor.getString(5)?.let { TodoItemEntityAdapter.dueTimeAdapter.decode(it) },
      cursor.getString(6)?.let { TodoItemEntityAdapter.priorityAdapter.decode(it) },
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11)?.let { TodoItemEntityAdapter.revealDateAdapter.decode(it) },
      TodoItemEntityAdapter.createdAtAdapter.decode(cursor.getString(12)!!),
      TodoItemEntityAdapter.updatedAtAdapter.decode(cursor.getString(13)!!),
      cursor.getLong(14)
    )
  }

  public fun selectForList(listId: String): Query<TodoItemEntity> = selectForList(listId,
      ::TodoItemEntity)

  public fun <T : Any> selectAll(mapper: (
    id: String,
    listId: String,
    title: String,
    description: String?,
    dueDate: LocalDate?,
    dueTime: LocalTime?,
    priority: Priority?,
    orderingKey: String,
    assigneeId: String?,
    assigneeName: String?,
    seriesId: String?,
    revealDate: LocalDate?,
    createdAt: Instant,
    updatedAt: Instant,
    assigneeAvatarVersion: Long?,
  ) -> T): Query<T> = Query(-1569838657, arrayOf("TodoItemEntity"), driver, "TodoItems.sq",
      "selectAll",
      """
  |SELECT TodoItemEntity.id, TodoItemEntity.listId, TodoItemEntity.title, TodoItemEntity.description, TodoItemEntity.dueDate, TodoItemEntity.dueTime, TodoItemEntity.priority, TodoItemEntity.orderingKey, TodoItemEntity.assigneeId, TodoItemEntity.assigneeName, TodoItemEntity.seriesId, TodoItemEntity.revealDate, TodoItemEntity.createdAt, TodoItemEntity.updatedAt, TodoItemEntity.assigneeAvatarVersion
  |FROM TodoItemEntity
  |ORDER BY orderingKey ASC
  """.trimMargin(), { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)?.let { TodoItemEntityAdapter.dueDateAdapter.decode(it) },
      cursor.getString(5)?.let { TodoItemEntityAdapter.dueTimeAdapter.decode(it) },
      cursor.getString(6)?.let { TodoItemEntityAdapter.priorityAdapter.decode(it) },
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11)?.let { TodoItemEntityAdapter.revealDateAdapter.decode(it) },
      TodoItemEntityAdapter.createdAtAdapter.decode(cursor.getString(12)!!),
      TodoItemEntityAdapter.updatedAtAdapter.decode(cursor.getString(13)!!),
      cursor.getLong(14)
    )
  }
  )

  public fun selectAll(): Query<TodoItemEntity> = selectAll(::TodoItemEntity)

  /**
   * Filters on id and has no ORDER BY, so if several rows ever matched, SQLite would decide their
   * order. The column indices and decoding match selectForList.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    listId: String,
    title: String,
    description: String?,
    dueDate: LocalDate?,
    dueTime: LocalTime?,
    priority: Priority?,
    orderingKey: String,
    assigneeId: String?,
    assigneeName: String?,
    seriesId: String?,
    revealDate: LocalDate?,
    createdAt: Instant,
    updatedAt: Instant,
    assigneeAvatarVersion: Long?,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)?.let { TodoItemEntityAdapter.dueDateAdapter.decode(it) },
      cursor.getString(5)?.let { TodoItemEntityAdapter.dueTimeAdapter.decode(it) },
      cursor.getString(6)?.let { TodoItemEntityAdapter.priorityAdapter.decode(it) },
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11)?.let { TodoItemEntityAdapter.revealDateAdapter.decode(it) },
      TodoItemEntityAdapter.createdAtAdapter.decode(cursor.getString(12)!!),
      TodoItemEntityAdapter.updatedAtAdapter.decode(cursor.getString(13)!!),
      cursor.getLong(14)
    )
  }

  public fun selectById(id: String): Query<TodoItemEntity> = selectById(id, ::TodoItemEntity)

  /**
   * max() with no GROUP BY always gives exactly one row, which holds NULL when the list has no
   * items, so the mapper takes String?. For example, keys "a", "c" and "b" yield "c", and an empty
   * list yields null.
   */
  public fun <T : Any> maxOrderingKeyForList(listId: String, mapper: (String?) -> T): Query<T> =
      MaxOrderingKeyForListQuery(listId) { cursor ->
    mapper(
      cursor.getString(0)
    )
  }

  /**
   * Wraps the single max value in MaxOrderingKeyForList.
   */
  public fun maxOrderingKeyForList(listId: String): Query<MaxOrderingKeyForList> =
      maxOrderingKeyForList(listId, ::MaxOrderingKeyForList)

  /**
   * Under INSERT OR REPLACE, a row that clashes on a uniqueness constraint is removed and the new
   * row is written in full. Note the bind order: here assigneeAvatarVersion sits at index 10,
   * between assigneeName and seriesId. In the selects it is read last, at index 14.
   */
  public fun insertOrReplace(
    id: String,
    listId: String,
    title: String,
    description: String?,
    dueDate: LocalDate?,
    dueTime: LocalTime?,
    priority: Priority?,
    orderingKey: String,
    assigneeId: String?,
    assigneeName: String?,
    assigneeAvatarVersion: Long?,
    seriesId: String?,
    revealDate: LocalDate?,
    createdAt: Instant,
    updatedAt: Instant,
  ): QueryResult<Long> {
    // The 15 is the bind count and must equal the number of placeholders in the statement.
    val result = driver.execute(2_059_444_178,
        """
        |INSERT OR REPLACE INTO TodoItemEntity (id, listId, title, description, dueDate, dueTime, priority, orderingKey, assigneeId, assigneeName, assigneeAvatarVersion, seriesId, revealDate, createdAt, updatedAt)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 15) {
          bindString(0, id)
          bindString(1, listId)
          bindString(2, title)
          bindString(3, description)
          // Null values for dueDate, dueTime, priority and revealDate bind as SQL NULL without
          // calling their adapters.
          bindString(4, dueDate?.let { TodoItemEntityAdapter.dueDateAdapter.encode(it) })
          bindString(5, dueTime?.let { TodoItemEntityAdapter.dueTimeAdapter.encode(it) })
          bindString(6, priority?.let { TodoItemEntityAdapter.priorityAdapter.encode(it) })
          bindString(7, orderingKey)
          bindString(8, assigneeId)
          bindString(9, assigneeName)
          // This is the only integer column, so it uses bindLong.
          bindLong(10, assigneeAvatarVersion)
          bindString(11, seriesId)
          bindString(12, revealDate?.let { TodoItemEntityAdapter.revealDateAdapter.encode(it) })
          // Both timestamps are non-null and are always encoded to text through their adapters.
          bindString(13, TodoItemEntityAdapter.createdAtAdapter.encode(createdAt))
          bindString(14, TodoItemEntityAdapter.updatedAtAdapter.encode(updatedAt))
        }
    // Runs after the statement. It emits the table name rather than the changed rows, so every
    // listening query re-runs, including readers of other lists.
    notifyQueries(2_059_444_178) { emit ->
      emit("TodoItemEntity")
    }
    // This QueryResult comes straight from driver.execute. The same is true for every write below.
    return result
  }

  /**
   * When no row has this id, nothing is deleted, yet listeners are still notified.
   */
  public fun deleteById(id: String): QueryResult<Long> {
    val result = driver.execute(2_000_228_515, """DELETE FROM TodoItemEntity WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(2_000_228_515) { emit ->
      emit("TodoItemEntity")
    }
    return result
  }

  /**
   * Removes every item whose listId equals the argument. An unknown listId deletes nothing.
   */
  public fun deleteAllForList(listId: String): QueryResult<Long> {
    val result = driver.execute(-1_012_633_545, """DELETE FROM TodoItemEntity WHERE listId = ?""", 1)
        {
          bindString(0, listId)
        }
    notifyQueries(-1_012_633_545) { emit ->
      emit("TodoItemEntity")
    }
    return result
  }

  public fun deleteWithoutList(): QueryResult<Long> {
    val result = driver.execute(352_645_013,
        """
        |DELETE FROM TodoItemEntity
        |WHERE listId NOT IN (SELECT id FROM ListEntity)
        """.trimMargin(), 0)
    notifyQueries(352_645_013) { emit ->
      emit("TodoItemEntity")
    }
    return result
  }

  /**
   * Empties the table with no filter, then notifies as the other writes do.
   */
  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(-212_572_496, """DELETE FROM TodoItemEntity""", 0)
    notifyQueries(-212_572_496) { emit ->
      emit("TodoItemEntity")
    }
    return result
  }

  /**
   * The new value binds first and id second, to match the placeholder order. Swapping the two
   * string arguments would compile yet hit the wrong row or none.
   */
  public fun updateTitle(title: String, id: String): QueryResult<Long> {
    val result = driver.execute(-1_852_860_599,
        """UPDATE TodoItemEntity SET title = ? WHERE id = ?""", 2) {
          bindString(0, title)
          bindString(1, id)
        }
    notifyQueries(-1_852_860_599) { emit ->
      emit("TodoItemEntity")
    }
    return result
  }

  /**
   * Passing null clears the description.
   */
  public fun updateDescription(description: String?, id: String): QueryResult<Long> {
    val result = driver.execute(-611_860_435,
        """UPDATE TodoItemEntity SET description = ? WHERE id = ?""", 2) {
          bindString(0, description)
          bindString(1, id)
        }
    notifyQueries(-611_860_435) { emit ->
      emit("TodoItemEntity")
    }
    return result
  }

  /**
   * Both due columns are written together. To keep the date while clearing the time, pass the
   * current date with a null time.
   */
  public fun updateDue(
    dueDate: LocalDate?,
    dueTime: LocalTime?,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1_803_058_395,
        """UPDATE TodoItemEntity SET dueDate = ?, dueTime = ? WHERE id = ?""", 3) {
          bindString(0, dueDate?.let { TodoItemEntityAdapter.dueDateAdapter.encode(it) })
          bindString(1, dueTime?.let { TodoItemEntityAdapter.dueTimeAdapter.encode(it) })
          bindString(2, id)
        }
    notifyQueries(-1_803_058_395) { emit ->
      emit("TodoItemEntity")
    }
    return result
  }

  /**
   * The priority is encoded by priorityAdapter, and null stores SQL NULL.
   */
  public fun updatePriority(priority: Priority?, id: String): QueryResult<Long> {
    val result = driver.execute(1_054_216_979,
        """UPDATE TodoItemEntity SET priority = ? WHERE id = ?""", 2) {
          bindString(0, priority?.let { TodoItemEntityAdapter.priorityAdapter.encode(it) })
          bindString(1, id)
        }
    notifyQueries(1_054_216_979) { emit ->
      emit("TodoItemEntity")
    }
    return result
  }

  /**
   * All three assignee columns change at once, so to unassign an item, pass null for each of them.
   */
  public fun updateAssignee(
    assigneeId: String?,
    assigneeName: String?,
    assigneeAvatarVersion: Long?,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(1_849_796_414,
        """UPDATE TodoItemEntity SET assigneeId = ?, assigneeName = ?, assigneeAvatarVersion = ? WHERE id = ?""",
        4) {
          bindString(0, assigneeId)
          bindString(1, assigneeName)
          bindLong(2, assigneeAvatarVersion)
          bindString(3, id)
        }
    notifyQueries(1_849_796_414) { emit ->
      emit("TodoItemEntity")
    }
    return result
  }

  /**
   * Changing the key moves the item within the orderingKey sort of selectForList and selectAll. It
   * can also change what maxOrderingKeyForList returns for that list.
   */
  public fun updateOrderingKey(orderingKey: String, id: String): QueryResult<Long> {
    val result = driver.execute(-927_761_380,
        """UPDATE TodoItemEntity SET orderingKey = ? WHERE id = ?""", 2) {
          bindString(0, orderingKey)
          bindString(1, id)
        }
    notifyQueries(-927_761_380) { emit ->
      emit("TodoItemEntity")
    }
    return result
  }

  /**
   * seriesId is stored as given, and revealDate goes through its adapter unless it is null.
   */
  public fun updateSeries(
    seriesId: String?,
    revealDate: LocalDate?,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1_636_489_306,
        """UPDATE TodoItemEntity SET seriesId = ?, revealDate = ? WHERE id = ?""", 3) {
          bindString(0, seriesId)
          bindString(1, revealDate?.let { TodoItemEntityAdapter.revealDateAdapter.encode(it) })
          bindString(2, id)
        }
    notifyQueries(-1_636_489_306) { emit ->
      emit("TodoItemEntity")
    }
    return result
  }

  /**
   * Keeps listId so that each execute binds it again. The listener hooks register under the table
   * name, which is how the writes' notifyQueries calls reach this query.
   */
  private inner class SelectForListQuery<out T : Any>(
    public val listId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("TodoItemEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("TodoItemEntity", listener = listener)
    }

    /**
     * Runs the list-filtered select with the caller's mapper, binding listId to the single
     * placeholder at index 0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(365_663_781,
        """
    |SELECT TodoItemEntity.id, TodoItemEntity.listId, TodoItemEntity.title, TodoItemEntity.description, TodoItemEntity.dueDate, TodoItemEntity.dueTime, TodoItemEntity.priority, TodoItemEntity.orderingKey, TodoItemEntity.assigneeId, TodoItemEntity.assigneeName, TodoItemEntity.seriesId, TodoItemEntity.revealDate, TodoItemEntity.createdAt, TodoItemEntity.updatedAt, TodoItemEntity.assigneeAvatarVersion
    |FROM TodoItemEntity
    |WHERE listId = ?
    |ORDER BY orderingKey ASC
    """.trimMargin(), mapper, 1) {
      bindString(0, listId)
    }

    /**
     * Gives a readable label for this query in logs or debugging output.
     */
    override fun toString(): String = "TodoItems.sq:selectForList"
  }

  /**
   * Keeps the id to bind on each run and listens on the same table name as the other queries, so
   * any write refreshes it.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("TodoItemEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("TodoItemEntity", listener = listener)
    }

    /**
     * Runs the id-filtered select, binding id at index 0. The mapper decodes the row with the same
     * column indices as the other selects.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_420_316_812,
        """
    |SELECT TodoItemEntity.id, TodoItemEntity.listId, TodoItemEntity.title, TodoItemEntity.description, TodoItemEntity.dueDate, TodoItemEntity.dueTime, TodoItemEntity.priority, TodoItemEntity.orderingKey, TodoItemEntity.assigneeId, TodoItemEntity.assigneeName, TodoItemEntity.seriesId, TodoItemEntity.revealDate, TodoItemEntity.createdAt, TodoItemEntity.updatedAt, TodoItemEntity.assigneeAvatarVersion
    |FROM TodoItemEntity
    |WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "TodoItems.sq:selectById"
  }

  private inner class MaxOrderingKeyForListQuery<out T : Any>(
    public val listId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("TodoItemEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("TodoItemEntity", listener = listener)
    }

    /**
     * The result column is aliased maxKey, and the mapper reads it by position as column 0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_862_326_566,
        """SELECT max(orderingKey) AS maxKey FROM TodoItemEntity WHERE listId = ?""", mapper, 1) {
      bindString(0, listId)
    }

    /**
     * Gives a readable label for this query in logs or debugging output.
     */
    override fun toString(): String = "TodoItems.sq:maxOrderingKeyForList"
  }
}
