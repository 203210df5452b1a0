/*
 * Declares reading and updating preferences over the network; an update answers with a preferences
 * response body.
 */
package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.PreferencesResponseBody
import com.cynoro.client.core.network.dto.UpdatePreferencesRequestBody

interface PreferencesNetworkDataSource {
    suspend fun getPreferences(): PreferencesResponseBody
    suspend fun updatePreferences(body: UpdatePreferencesRequestBody): PreferencesResponseBody
}
