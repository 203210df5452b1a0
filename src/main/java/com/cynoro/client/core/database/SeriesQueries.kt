package com.cynoro.client.core.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import com.cynoro.client.core.model.IntervalUnit
import com.cynoro.client.core.model.Schedule

class SeriesQueries(
  driver: SqlDriver,
  private val SeriesEntityAdapter: SeriesEntity.Adapter,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position in SELECT order, and each one is asserted non-null, so a NULL in
   * any column throws before mapper is called.
   */
  fun <T : Any> selectAll(mapper: (
    id: String,
    listId: String,
    intervalCount: Long,
    intervalUnit: IntervalUnit,
    schedule: Schedule,
    revealLeadDays: Long,
  ) -> T): Query<T> = Query(-1203540034, arrayOf("SeriesEntity"), driver, "Series.sq", "selectAll", """
      |SELECT SeriesEntity.id, SeriesEntity.listId, SeriesEntity.intervalCount, SeriesEntity.intervalUnit, SeriesEntity.schedule, SeriesEntity.revealLeadDays
      |FROM SeriesEntity
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      SeriesEntityAdapter.intervalUnitAdapter.decode(cursor.getString(3)!!),
      SeriesEntityAdapter.scheduleAdapter.decode(cursor.getString(4)!!),
      cursor.getLong(5)!!
    )
  }

  /**
   * Maps each row straight into a SeriesEntity.
   */
  fun selectAll(): Query<SeriesEntity> = selectAll { id, listId, intervalCount, intervalUnit,
      schedule, revealLeadDays ->
    SeriesEntity(
      id,
      listId,
      intervalCount,
      intervalUnit,
      schedule,
      revealLeadDays
    )
  }

  /**
   * With INSERT OR REPLACE, a row that conflicts on a unique key is replaced instead of failing.
   */
  fun insertOrReplace(
    id: String,
    listId: String,
    intervalCount: Long,
    intervalUnit: IntervalUnit,
    schedule: Schedule,
    revealLeadDays: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-601675119, """
        |INSERT OR REPLACE INTO SeriesEntity (id, listId, intervalCount, intervalUnit, schedule, revealLeadDays)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          // Bind indexes are zero-based and must match the column order in the INSERT list.
          bindString(0, id)
          bindString(1, listId)
          bindLong(2, intervalCount)
          bindString(3, SeriesEntityAdapter.intervalUnitAdapter.encode(intervalUnit))
          bindString(4, SeriesEntityAdapter.scheduleAdapter.encode(schedule))
          bindLong(5, revealLeadDays)
        }
    notifyQueries(-601675119) { emit -> emit("SeriesEntity") }
    return result
  }

  fun deleteWithoutTodoItem(): QueryResult<Long> {
    val result = driver.execute(1769271151, """
        |DELETE FROM SeriesEntity
        |WHERE id NOT IN (SELECT seriesId FROM TodoItemEntity WHERE seriesId IS NOT NULL)
        """.trimMargin(), 0)
    notifyQueries(1769271151) { emit -> emit("SeriesEntity") }
    return result
  }

  fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(153726127, """DELETE FROM SeriesEntity""", 0)
    notifyQueries(153726127) { emit -> emit("SeriesEntity") }
    return result
  }
}
