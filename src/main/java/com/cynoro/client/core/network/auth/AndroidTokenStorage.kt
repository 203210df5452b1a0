/*
 * Keeps the access and refresh tokens as two strings in one SharedPreferences file, doing every
 * read and write on the IO dispatcher.
 */
package com.cynoro.client.core.network.auth

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [TokenStorage] in the app's private SharedPreferences. Writes are committed before they return,
 * so tokens that [TokenManager] publishes are already on disk.
 */
class AndroidTokenStorage(context: Context) : TokenStorage {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    override suspend fun loadTokens(): AuthTokens? = withContext(Dispatchers.IO) {
        val access = prefs.getString(KEY_ACCESS, null)
        val refresh = prefs.getString(KEY_REFRESH, null)
        // Both keys must be present; one alone counts as no tokens.
        if (access != null && refresh != null) AuthTokens(access, refresh) else null
    }

    override suspend fun saveTokens(tokens: AuthTokens) {
        withContext(Dispatchers.IO) {
            // Both keys go into one edit and are committed together.
            prefs.edit()
                .putString(KEY_ACCESS, tokens.accessToken)
                .putString(KEY_REFRESH, tokens.refreshToken)
                .commit()
        }
    }

    override suspend fun clearTokens() {
        // clear() removes every key in this file, not only the two token keys.
        withContext(Dispatchers.IO) { prefs.edit().clear().commit() }
    }

    /**
     * Renaming these keys leaves the stored tokens unreadable, so loadTokens would return null.
     */
    private companion object {
        const val PREFS = "auth_tokens"
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
    }
}
