/*
 * Holds one series row in memory; the nested Adapter supplies the converters that store its
 * interval unit and schedule as text columns.
 */
package com.cynoro.client.core.database

import app.cash.sqldelight.ColumnAdapter
import com.cynoro.client.core.model.IntervalUnit
import com.cynoro.client.core.model.Schedule

data class SeriesEntity(
  val id: String,
  val listId: String,
  val intervalCount: Long,
  val intervalUnit: IntervalUnit,
  val schedule: Schedule,
  val revealLeadDays: Long,
) {
  public class Adapter(
    public val intervalUnitAdapter: ColumnAdapter<IntervalUnit, String>,
    public val scheduleAdapter: ColumnAdapter<Schedule, String>,
  )
}
