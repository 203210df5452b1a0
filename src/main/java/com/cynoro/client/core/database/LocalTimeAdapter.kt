package com.cynoro.client.core.database

import app.cash.sqldelight.ColumnAdapter
import kotlinx.datetime.LocalTime

/** Persists a time of day in its ISO string form. */
internal object LocalTimeAdapter : ColumnAdapter<LocalTime, String> {
    /**
     * Throws on text that is not a valid ISO time of day.
     */
    override fun decode(databaseValue: String): LocalTime = LocalTime.parse(databaseValue)

    override fun encode(value: LocalTime): String = value.toString()
}
