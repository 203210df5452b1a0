/*
 * A string key/value store in SQLite. No adapter is involved, so callers encode every value to
 * text themselves. selectByKey and selectAll both listen on the whole SettingEntity table. A write
 * to any key therefore re-runs an observed selectByKey for some other key, which then yields the
 * same value again.
 */
package com.cynoro.client.core.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Reads and writes the key/value rows of SettingEntity; every write notifies listeners on that
 * table.
 */
class SettingsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Yields the stored value alone, or no row when the key is absent.
   */
  public fun selectByKey(key: String): Query<String> = SelectByKeyQuery(key) { cursor ->
    cursor.getString(0)!!
  }

  public fun <T : Any> selectAll(mapper: (
    key: String,
    settingValue: String,
  ) -> T): Query<T> = Query(1382782102, arrayOf("SettingEntity"), driver, "Settings.sq",
      "selectAll", """
  |SELECT SettingEntity.key, SettingEntity.settingValue
  |FROM SettingEntity
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  /**
   * Wraps each row in SettingEntity, whose constructor takes the key, then settingValue.
   */
  public fun selectAll(): Query<SettingEntity> = selectAll(::SettingEntity)

  /**
   * Always leaves a row for the key; only deleteByKey or deleteAll make selectByKey yield no row
   * again.
   */
  public fun upsert(key: String, settingValue: String): QueryResult<Long> {
    // INSERT OR REPLACE overwrites the value of an existing key.
    val result = driver.execute(-1023827911,
        """INSERT OR REPLACE INTO SettingEntity (key, settingValue) VALUES (?, ?)""", 2) {
          bindString(0, key)
          bindString(1, settingValue)
        }
    notifyQueries(-1023827911) { emit ->
      emit("SettingEntity")
    }
    return result
  }

  /**
   * An absent key deletes nothing, but listeners are still notified.
   */
  public fun deleteByKey(key: String): QueryResult<Long> {
    val result = driver.execute(-2145543544, """DELETE FROM SettingEntity WHERE key = ?""", 1) {
          bindString(0, key)
        }
    notifyQueries(-2145543544) { emit ->
      emit("SettingEntity")
    }
    return result
  }

  /**
   * Removes every setting at once, with one notification for the table.
   */
  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(-544772047, """DELETE FROM SettingEntity""", 0)
    notifyQueries(-544772047) { emit ->
      emit("SettingEntity")
    }
    return result
  }

  private inner class SelectByKeyQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("SettingEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("SettingEntity", listener = listener)
    }

    /**
     * Selects settingValue alone, which is why the selectByKey mapper reads column 0; the key is
     * bound from the query's field on each run.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1160241785,
        """SELECT settingValue FROM SettingEntity WHERE key = ?""", mapper, 1) {
      bindString(0, key)
    }

    override fun toString(): String = "Settings.sq:selectByKey"
  }
}
