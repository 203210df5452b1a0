package com.cynoro.client.core.data.repository

import com.cynoro.client.core.database.SeriesEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns each emitted list of series rows into a map keyed by series id, emitting one map per
 * upstream list.
 */
class SeriesByIdFlow(
    private val upstream: Flow<List<SeriesEntity>>,
) : Flow<Map<String, SeriesEntity>> {
    override suspend fun collect(collector: FlowCollector<Map<String, SeriesEntity>>) {
        upstream.collect(SeriesByIdCollector<List<SeriesEntity>>(downstream = collector))
    }
}
