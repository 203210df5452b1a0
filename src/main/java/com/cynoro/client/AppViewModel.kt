/*
 * Wraps the SessionManager's state in a StateFlow owned by this view model.
 */
package com.cynoro.client

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.session.SessionState
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/** Exposes the shared [SessionManager] state as a [StateFlow]. */
public class AppViewModel(sessionManager: SessionManager) : ViewModel() {
    /**
     * Eager sharing, seeded with the manager's current value, keeps session.value current before
     * any collector subscribes.
     */
    public val session: StateFlow<SessionState> =
        sessionManager.state.stateIn(viewModelScope, SharingStarted.Eagerly, sessionManager.state.value)
}
