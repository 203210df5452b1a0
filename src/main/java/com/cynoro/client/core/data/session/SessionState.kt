/*
 * Three login states; only LoggedIn carries data, the signed-in user's id.
 */
package com.cynoro.client.core.data.session

import com.cynoro.client.core.model.UserId

sealed interface SessionState {
    data object Loading : SessionState
    data object LoggedOut : SessionState
    data class LoggedIn(val userId: UserId) : SessionState
}
