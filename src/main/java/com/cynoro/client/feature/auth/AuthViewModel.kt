/*
 * Holds a login and registration form as a StateFlow of AuthUiState, which the field and mode
 * handlers update and the UI reads. Submitting launches a coroutine that calls the session
 * manager's login or register, depending on the current mode. On success the state is replaced
 * with a fresh one. On failure the typed fields are kept and an error message is set. A collector
 * started at construction returns to the login form each time the verification flow emits.
 */
package com.cynoro.client.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.cynoro.client.core.data.error.DataError
import com.cynoro.client.core.data.session.EmailVerification
import com.cynoro.client.core.data.session.SessionManager

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AuthViewModel(
    private val sessionManager: SessionManager,
    verification: EmailVerification,
) : ViewModel() {

    private val _uiState = MutableStateFlow(AuthUiState())
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    /**
     * The collector lives as long as the view model, because viewModelScope is cancelled only when
     * the view model is cleared.
     */
    init {
        // Once the email is verified, drop back to the login form.
        viewModelScope.launch { verification.verified.collect { onBackToLogin() } }
    }

    fun onEmailChange(email: String) = _uiState.update { it.copy(email = email) }
    fun onPasswordChange(password: String) = _uiState.update { it.copy(password = password) }
    fun onDisplayNameChange(displayName: String) = _uiState.update { it.copy(displayName = displayName) }

    fun onSwitchMode(mode: AuthFormMode) =
        _uiState.update { it.copy(mode = mode, error = null) }

    /** Resets to a blank login form, keeping the pending verification email or the typed email. */
    fun onBackToLogin() = _uiState.update {
        AuthUiState(mode = AuthFormMode.LOGIN, email = it.pendingVerificationEmail ?: it.email)
    }

    fun onSubmit() {
        val state = _uiState.value
        // The coroutine works from this snapshot, taken before isSubmitting is set, so later edits
        // to the fields do not change the request.
        if (!state.canSubmit) return
        _uiState.update { it.copy(isSubmitting = true, error = null) }

        viewModelScope.launch {
            // The email is trimmed both for the request and for the state stored on success; the
            // password is sent exactly as typed.
            val email = state.email.trim()
            when (state.mode) {
                AuthFormMode.LOGIN -> sessionManager.login(email, state.password)
                    .onSuccess { _uiState.value = AuthUiState(email = email) } // clears pending → login form
                    .onFailure { showError(it) }
                AuthFormMode.REGISTER -> sessionManager.register(email, state.password, state.displayName.trim())
                    .onSuccess { _uiState.value = AuthUiState(pendingVerificationEmail = email) } // awaits verification
                    .onFailure { showError(it) }
            }
        }
    }

    /**
     * This is the only place isSubmitting goes back to false; the success paths replace the whole
     * state instead.
     */
    private fun showError(error: Throwable) =
        _uiState.update { it.copy(isSubmitting = false, error = error.toUserMessage()) }

    /**
     * Only DataError.Rejected is mapped by code. An unknown code falls back to the error's own
     * message, then to the generic text. Any other throwable gives the generic text.
     */
    private fun Throwable.toUserMessage(): String = when (this) {
        is DataError.Rejected -> when (code) {
            "EMAIL_ALREADY_REGISTERED" -> "An account with this email already exists."
            "INVALID_CREDENTIALS" -> "Incorrect email or password."
            "RATE_LIMIT_EXCEEDED" -> "Too many attempts — please wait a bit and try again."
            "ACCOUNT_NOT_VERIFIED" -> "Please verify your email before logging in."
            else -> message ?: GENERIC_ERROR
        }
        else -> GENERIC_ERROR
    }

    private companion object {
        const val GENERIC_ERROR = "Something went wrong. Please check your connection and try again."
    }
}
