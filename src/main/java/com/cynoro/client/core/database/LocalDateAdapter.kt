package com.cynoro.client.core.database

import app.cash.sqldelight.ColumnAdapter
import kotlinx.datetime.LocalDate

/** Persists a date-only value as `YYYY-MM-DD` (never a time component). */
internal object LocalDateAdapter : ColumnAdapter<LocalDate, String> {
    /**
     * Throws if the stored text is not a valid ISO date.
     */
    override fun decode(databaseValue: String): LocalDate = LocalDate.parse(databaseValue)

    override fun encode(value: LocalDate): String = value.toString()
}
