/*
 * Stores and reads a queue of pending change rows in the PendingChangeEntity table, on top of a
 * SqlDriver. The read methods return Query objects whose cursor lambdas turn columns 0 to 7 into
 * typed values, decoding the two Instant columns through the entity adapter; every row query
 * orders by seq ascending. Each write method runs one statement and then calls notifyQueries for
 * the PendingChangeEntity table, so that live Query listeners re-run. The two parameterised reads
 * use private inner Query classes that keep their bound argument and listen on the same table.
 */
package com.cynoro.client.core.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import kotlin.time.Instant

/**
 * The adapter holds the encoders and decoders for changedAt and notBefore; both Instants are
 * stored as text, encoded on insert and decoded on read.
 */
public class PendingChangesQueries(
  driver: SqlDriver,
  private val PendingChangeEntityAdapter: PendingChangeEntity.Adapter,
) : TransacterImpl(driver) {
  public fun <T : Any> selectAll(mapper: (
    seq: Long,
    todoItemId: String,
    subitemId: String?,
    kind: String,
    fieldKey: String?,
    payload: String,
    changedAt: Instant,
    notBefore: Instant?,
  ) -> T): Query<T> = Query(1611846953, arrayOf("PendingChangeEntity"), driver,
      "PendingChanges.sq", "selectAll", """
  |SELECT PendingChangeEntity.seq, PendingChangeEntity.todoItemId, PendingChangeEntity.subitemId, PendingChangeEntity.kind, PendingChangeEntity.fieldKey, PendingChangeEntity.payload, PendingChangeEntity.changedAt, PendingChangeEntity.notBefore FROM PendingChangeEntity ORDER BY seq ASC
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!,
      PendingChangeEntityAdapter.changedAtAdapter.decode(cursor.getString(6)!!),
      cursor.getString(7)?.let { PendingChangeEntityAdapter.notBeforeAdapter.decode(it) }
    )
  }

  /**
   * Overload that builds each row straight into a PendingChangeEntity with the generic mapper.
   */
  public fun selectAll(): Query<PendingChangeEntity> = selectAll { seq, todoItemId, subitemId,
      kind, fieldKey, payload, changedAt, notBefore ->
    PendingChangeEntity(
      seq,
      todoItemId,
      subitemId,
      kind,
      fieldKey,
      payload,
      changedAt,
      notBefore
    )
  }

  /**
   * This read needs a bound argument, so it goes through SelectForTodoItemQuery instead of the
   * plain Query factory; the cursor decoding is the same as in selectAll.
   */
  public fun <T : Any> selectForTodoItem(todoItemId: String, mapper: (
    seq: Long,
    todoItemId: String,
    subitemId: String?,
    kind: String,
    fieldKey: String?,
    payload: String,
    changedAt: Instant,
    notBefore: Instant?,
  ) -> T): Query<T> = SelectForTodoItemQuery(todoItemId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!,
      PendingChangeEntityAdapter.changedAtAdapter.decode(cursor.getString(6)!!),
      cursor.getString(7)?.let { PendingChangeEntityAdapter.notBeforeAdapter.decode(it) }
    )
  }

  public fun selectForTodoItem(todoItemId: String): Query<PendingChangeEntity> =
      selectForTodoItem(todoItemId) { seq, todoItemId_, subitemId, kind, fieldKey, payload,
      changedAt, notBefore ->
    PendingChangeEntity(
      seq,
      todoItemId_,
      subitemId,
      kind,
      fieldKey,
      payload,
      changedAt,
      notBefore
    )
  }

  /**
   * count(*) always yields one row, so getLong(0) is non-null and is 0 when the item has no
   * pending rows.
   */
  public fun countForTodoItem(todoItemId: String): Query<Long> = CountForTodoItemQuery(todoItemId) {
      cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Counts every queued row, of any kind and for any item.
   */
  public fun countAll(): Query<Long> = Query(-2065820818, arrayOf("PendingChangeEntity"), driver,
      "PendingChanges.sq", "countAll", "SELECT count(*) FROM PendingChangeEntity") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Matches the kind column against the exact text 'ARCHIVE_TODO_ITEM', so rows whose kind is
   * spelled any other way are not returned.
   */
  public fun <T : Any> selectArchives(mapper: (
    seq: Long,
    todoItemId: String,
    subitemId: String?,
    kind: String,
    fieldKey: String?,
    payload: String,
    changedAt: Instant,
    notBefore: Instant?,
  ) -> T): Query<T> = Query(-850013847, arrayOf("PendingChangeEntity"), driver, "PendingChanges.sq",
      "selectArchives", """
  |SELECT PendingChangeEntity.seq, PendingChangeEntity.todoItemId, PendingChangeEntity.subitemId, PendingChangeEntity.kind, PendingChangeEntity.fieldKey, PendingChangeEntity.payload, PendingChangeEntity.changedAt, PendingChangeEntity.notBefore FROM PendingChangeEntity WHERE kind = 'ARCHIVE_TODO_ITEM' ORDER BY seq ASC
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!,
      PendingChangeEntityAdapter.changedAtAdapter.decode(cursor.getString(6)!!),
      cursor.getString(7)?.let { PendingChangeEntityAdapter.notBeforeAdapter.decode(it) }
    )
  }

  public fun selectArchives(): Query<PendingChangeEntity> = selectArchives { seq, todoItemId,
      subitemId, kind, fieldKey, payload, changedAt, notBefore ->
    PendingChangeEntity(
      seq,
      todoItemId,
      subitemId,
      kind,
      fieldKey,
      payload,
      changedAt,
      notBefore
    )
  }

  /**
   * seq is not in the column list, so its value comes from the table definition; callers read it
   * back through the select queries.
   */
  public fun insert(
    todoItemId: String,
    subitemId: String?,
    kind: String,
    fieldKey: String?,
    payload: String,
    changedAt: Instant,
    notBefore: Instant?,
  ): QueryResult<Long> {
    val result = driver.execute(-1122985195,
        """
    |INSERT INTO PendingChangeEntity (todoItemId, subitemId, kind, fieldKey, payload, changedAt, notBefore)
    |VALUES (?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 7) {
          // Bind indexes are zero-based and follow the order of the VALUES placeholders.
          bindString(0, todoItemId)
          bindString(1, subitemId)
          bindString(2, kind)
          bindString(3, fieldKey)
          bindString(4, payload)
          bindString(5, PendingChangeEntityAdapter.changedAtAdapter.encode(changedAt))
          // A null notBefore skips the adapter and binds SQL NULL.
          bindString(6, notBefore?.let { PendingChangeEntityAdapter.notBeforeAdapter.encode(it) })
        }
    // Notifying after the write lets every Query registered on PendingChangeEntity, including the
    // select and count queries above, re-execute.
    notifyQueries(-1122985195) { emit ->
      emit("PendingChangeEntity")
    }
    // The QueryResult carries the driver's count of affected rows.
    return result
  }

  public fun deleteBySeq(seq: Long): QueryResult<Long> {
    val result = driver.execute(1460708033,
        """DELETE FROM PendingChangeEntity WHERE seq = ?""", 1) {
          bindLong(0, seq)
        }
    notifyQueries(1460708033) { emit ->
      emit("PendingChangeEntity")
    }
    return result
  }

  /**
   * Equality with NULL is never true in SQL, so a null fieldKey switches the operator to IS. For
   * example, deleteByFieldKey(null) runs "WHERE fieldKey IS ?" bound to NULL and deletes every row
   * that has no field key. The SQL text changes with the argument, so the identifier is null and
   * the statement is not cached by id.
   */
  public fun deleteByFieldKey(fieldKey: String?): QueryResult<Long> {
    val result = driver.execute(null,
        """DELETE FROM PendingChangeEntity WHERE fieldKey ${if (fieldKey == null) "IS" else "="} ?""",
        1) {
          bindString(0, fieldKey)
        }
    // The notification still uses a fixed id even though the execute call passed none.
    notifyQueries(-869535261) { emit ->
      emit("PendingChangeEntity")
    }
    return result
  }

  public fun deleteForTodoItem(todoItemId: String): QueryResult<Long> {
    val result = driver.execute(2084760539,
        """DELETE FROM PendingChangeEntity WHERE todoItemId = ?""", 1) {
          bindString(0, todoItemId)
        }
    notifyQueries(2084760539) { emit ->
      emit("PendingChangeEntity")
    }
    return result
  }

  /**
   * Uses the same IS / = switch as deleteByFieldKey, so null removes the rows that have no
   * subitem.
   */
  public fun deleteForSubitem(subitemId: String?): QueryResult<Long> {
    val result = driver.execute(null,
        """DELETE FROM PendingChangeEntity WHERE subitemId ${if (subitemId == null) "IS" else "="} ?""",
        1) {
          bindString(0, subitemId)
        }
    notifyQueries(1012104625) { emit ->
      emit("PendingChangeEntity")
    }
    return result
  }

  /**
   * Removes only the archive rows of one item and keeps its other kinds of change queued.
   */
  public fun deleteArchiveFor(todoItemId: String): QueryResult<Long> {
    val result = driver.execute(1627390478,
        """DELETE FROM PendingChangeEntity WHERE todoItemId = ? AND kind = 'ARCHIVE_TODO_ITEM'""",
        1) {
          bindString(0, todoItemId)
        }
    notifyQueries(1627390478) { emit ->
      emit("PendingChangeEntity")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    // Zero parameters, so no binder lambda is passed.
    val result = driver.execute(-1325854182, """DELETE FROM PendingChangeEntity""", 0)
    notifyQueries(-1325854182) { emit ->
      emit("PendingChangeEntity")
    }
    return result
  }

  private inner class SelectForTodoItemQuery<out T : Any>(
    public val todoItemId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("PendingChangeEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("PendingChangeEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-756273174,
        """
    |SELECT PendingChangeEntity.seq, PendingChangeEntity.todoItemId, PendingChangeEntity.subitemId, PendingChangeEntity.kind, PendingChangeEntity.fieldKey, PendingChangeEntity.payload, PendingChangeEntity.changedAt, PendingChangeEntity.notBefore FROM PendingChangeEntity WHERE todoItemId = ? ORDER BY seq ASC
    """.trimMargin(), mapper, 1) {
      bindString(0, todoItemId)
    }

    /**
     * Label of the form file:query, matching the names given to the plain Query factories.
     */
    override fun toString(): String = "PendingChanges.sq:selectForTodoItem"
  }

  /**
   * Same listener wiring as SelectForTodoItemQuery, but it returns a single count row.
   */
  private inner class CountForTodoItemQuery<out T : Any>(
    public val todoItemId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("PendingChangeEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("PendingChangeEntity", listener = listener)
    }

    /**
     * Identical filter to selectForTodoItem, so the count equals that query's row count at the
     * same moment.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2046076625,
        """SELECT count(*) FROM PendingChangeEntity WHERE todoItemId = ?""", mapper, 1) {
      bindString(0, todoItemId)
    }

    override fun toString(): String = "PendingChanges.sq:countForTodoItem"
  }
}
