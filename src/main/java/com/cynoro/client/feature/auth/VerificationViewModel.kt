package com.cynoro.client.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynoro.client.core.data.session.EmailVerification
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.session.SessionState
import com.cynoro.client.core.data.session.VerificationOutcome
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Verifies one e-mail link [token] as soon as it is created; continuing closes the link.
 */
class VerificationViewModel(
    private val token: String,
    private val verification: EmailVerification,
    sessionManager: SessionManager,
) : ViewModel() {

    private val status = MutableStateFlow(VerificationStatus.VERIFYING)

    val uiState: StateFlow<VerificationUiState> =
        combine(status, sessionManager.state) { current, session ->
            VerificationUiState(current, loggedIn = session is SessionState.LoggedIn)
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = VerificationUiState(
                status.value,
                loggedIn = sessionManager.state.value is SessionState.LoggedIn,
            ),
        )

    init {
        verify()
    }

    fun onRetry() = verify()

    /** Closes the link; a verified one also sends the login form back to its start. */
    fun onContinue() = verification.close(token, verified = status.value == VerificationStatus.VERIFIED)

    private fun verify() {
        status.value = VerificationStatus.VERIFYING
        viewModelScope.launch {
            status.value = verification.verify(token).fold(
                onSuccess = { outcome ->
                    when (outcome) {
                        VerificationOutcome.VERIFIED -> VerificationStatus.VERIFIED
                        VerificationOutcome.LINK_INVALID -> VerificationStatus.LINK_INVALID
                    }
                },
                onFailure = { VerificationStatus.UNREACHABLE },
            )
        }
    }
}
