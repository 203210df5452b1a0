package com.cynoro.client.core.data.repository

import com.cynoro.client.core.database.SeriesEntity
import kotlinx.coroutines.flow.FlowCollector

class SeriesByIdCollector<T>(
    private val downstream: FlowCollector<Map<String, SeriesEntity>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The unchecked cast fails at emit time if upstream sends anything other than a list of
        // series rows.
        val rows = value as List<SeriesEntity>
        // Keyed by series id; a later row with the same id replaces an earlier one.
        val map = LinkedHashMap<String, SeriesEntity>((rows.size / 0.75f + 1f).toInt().coerceAtLeast(16))
        for (row in rows) {
            map[row.id] = row
        }
        downstream.emit(map)
    }
}
