/*
 * Runs the SQL for the AttachmentEntity table: one filtered read and five writes. Each write runs
 * through the driver and then announces the "AttachmentEntity" table, so any live
 * selectForTodoItem query re-runs. The createdAt column is stored as text, encoded and decoded
 * through the adapter passed in at construction. Writes return the driver's QueryResult unchanged.
 */
package com.cynoro.client.core.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import kotlin.time.Instant

public class AttachmentsQueries(
  driver: SqlDriver,
  private val AttachmentEntityAdapter: AttachmentEntity.Adapter,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position in SELECT order, so indexes 0 to 5 must stay in step with that
   * list. Every column is read with !!, so a NULL in any of them throws. createdAt is decoded from
   * text before it reaches the mapper.
   */
  public fun <T : Any> selectForTodoItem(todoItemId: String, mapper: (
    id: String,
    todoItemId: String,
    fileName: String,
    contentType: String,
    sizeBytes: Long,
    createdAt: Instant,
  ) -> T): Query<T> = SelectForTodoItemQuery(todoItemId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      AttachmentEntityAdapter.createdAtAdapter.decode(cursor.getString(5)!!)
    )
  }

  public fun selectForTodoItem(todoItemId: String): Query<AttachmentEntity> = selectForTodoItem(todoItemId) { id, todoItemId_, fileName, contentType, sizeBytes, createdAt ->
    AttachmentEntity(
      id,
      todoItemId_,
      fileName,
      contentType,
      sizeBytes,
      createdAt
    )
  }

  public fun insertOrReplace(
    id: String,
    todoItemId: String,
    fileName: String,
    contentType: String,
    sizeBytes: Long,
    createdAt: Instant,
  ): QueryResult<Long> {
    // With OR REPLACE, a row that clashes with an existing one on a unique key replaces it instead
    // of failing, so saving the same attachment again acts as an update. Bind positions follow the
    // column list.
    val result = driver.execute(-196672772, """
        |INSERT OR REPLACE INTO AttachmentEntity (id, todoItemId, fileName, contentType, sizeBytes, createdAt)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          bindString(0, id)
          bindString(1, todoItemId)
          bindString(2, fileName)
          bindString(3, contentType)
          bindLong(4, sizeBytes)
          bindString(5, AttachmentEntityAdapter.createdAtAdapter.encode(createdAt))
        }
    // Runs after the write has finished, so observers reload and see the new row.
    notifyQueries(-196672772) { emit ->
      emit("AttachmentEntity")
    }
    return result
  }

  public fun deleteById(id: String): QueryResult<Long> {
    val result = driver.execute(-1822958791, """DELETE FROM AttachmentEntity WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-1822958791) { emit ->
      emit("AttachmentEntity")
    }
    return result
  }

  public fun deleteAllForTodoItem(todoItemId: String): QueryResult<Long> {
    val result = driver.execute(-1554966872, """DELETE FROM AttachmentEntity WHERE todoItemId = ?""", 1) {
          bindString(0, todoItemId)
        }
    notifyQueries(-1554966872) { emit ->
      emit("AttachmentEntity")
    }
    return result
  }

  public fun deleteWithoutTodoItem(): QueryResult<Long> {
    val result = driver.execute(-107902054, """
        |DELETE FROM AttachmentEntity
        |WHERE todoItemId NOT IN (SELECT id FROM TodoItemEntity)
        """.trimMargin(), 0)
    notifyQueries(-107902054) { emit ->
      emit("AttachmentEntity")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(495382874, """DELETE FROM AttachmentEntity""", 0)
    notifyQueries(495382874) { emit ->
      emit("AttachmentEntity")
    }
    return result
  }

  private inner class SelectForTodoItemQuery<out T : Any>(
    public val todoItemId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listening on the table name ties this query to every write above that emits
     * "AttachmentEntity".
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AttachmentEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AttachmentEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(273076010, """
    |SELECT AttachmentEntity.id, AttachmentEntity.todoItemId, AttachmentEntity.fileName, AttachmentEntity.contentType, AttachmentEntity.sizeBytes, AttachmentEntity.createdAt
    |FROM AttachmentEntity
    |WHERE todoItemId = ?
    |ORDER BY createdAt ASC
    """.trimMargin(), mapper, 1) {
      bindString(0, todoItemId)
    }

    override fun toString(): String = "Attachments.sq:selectForTodoItem"
  }
}
