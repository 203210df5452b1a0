/*
 * Holds one subitem row; its Adapter supplies converters that store createdAt and updatedAt as
 * text.
 */
package com.cynoro.client.core.database

import app.cash.sqldelight.ColumnAdapter
import kotlin.time.Instant

data class SubitemEntity(
  val id: String,
  val todoItemId: String,
  val title: String,
  val done: Boolean,
  val orderingKey: String,
  val createdAt: Instant,
  val updatedAt: Instant,
) {
  public class Adapter(
    public val createdAtAdapter: ColumnAdapter<Instant, String>,
    public val updatedAtAdapter: ColumnAdapter<Instant, String>,
  )
}
