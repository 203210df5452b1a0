package com.cynoro.client.feature.auth

/** Which of the two forms the auth screen shows. */
enum class AuthFormMode { LOGIN, REGISTER }

/**
 * The sign-in / register form. A non-null [pendingVerificationEmail] means an account was just
 * registered and the screen asks the user to check that inbox.
 */
data class AuthUiState(
    val mode: AuthFormMode = AuthFormMode.LOGIN,
    val email: String = "",
    val password: String = "",
    val displayName: String = "",
    val isSubmitting: Boolean = false,
    val error: String? = null,
    val pendingVerificationEmail: String? = null,
) {
    /** False while a request is in flight; empty fields are left for the server to refuse. */
    val canSubmit: Boolean
        get() = !isSubmitting
}
