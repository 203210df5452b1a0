/*
 * Reads, adds and removes string keys in the NotifiedEventEntity table through a SQLDelight
 * driver. Each write runs its SQL with driver.execute and then calls notifyQueries for that table,
 * so live Query objects from selectAllNotifiedKeys re-run after any change.
 */
package com.cynoro.client.core.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

class NotificationsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The non-null assertion on the cursor throws if a stored key is null.
   */
  public fun selectAllNotifiedKeys(): Query<String> = Query(-1_531_883_523, arrayOf("NotifiedEventEntity"), driver, "Notifications.sq", "selectAllNotifiedKeys", """
  |SELECT key
  |FROM NotifiedEventEntity
  """.trimMargin()) { cursor ->
    cursor.getString(0)!!
  }

  public fun insertNotifiedKey(key: String): QueryResult<Long> {
    // INSERT OR IGNORE skips a row that breaks a table constraint instead of raising an error, so
    // a repeated insert does not fail.
    val result = driver.execute(-2_117_340_198, """
    |INSERT OR IGNORE INTO NotifiedEventEntity (key)
    |VALUES (?)
    """.trimMargin(), 1) {
      bindString(0, key)
    }
    notifyQueries(-2_117_340_198) { emit ->
      emit("NotifiedEventEntity")
    }
    return result
  }

  public fun deleteNotifiedKey(key: String): QueryResult<Long> {
    val result = driver.execute(-185_121_368, """
    |DELETE FROM NotifiedEventEntity
    |WHERE key = ?
    """.trimMargin(), 1) {
      bindString(0, key)
    }
    notifyQueries(-185_121_368) { emit ->
      emit("NotifiedEventEntity")
    }
    return result
  }

  public fun deleteAllNotified(): QueryResult<Long> {
    // Clears every row in one statement with no bound arguments.
    val result = driver.execute(-525_220_262, """DELETE FROM NotifiedEventEntity""", 0)
    notifyQueries(-525_220_262) { emit ->
      emit("NotifiedEventEntity")
    }
    return result
  }
}
