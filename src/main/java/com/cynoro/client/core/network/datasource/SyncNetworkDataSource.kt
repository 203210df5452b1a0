/*
 * Declares the one sync call: a body of changes goes out and a response body comes back.
 */
package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.SyncChangesRequestBody
import com.cynoro.client.core.network.dto.SyncChangesResponseBody

interface SyncNetworkDataSource {
    suspend fun postChanges(body: SyncChangesRequestBody): SyncChangesResponseBody
}
