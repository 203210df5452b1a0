package com.cynoro.client.feature.auth

/** Where the verification of one e-mail link stands. */
enum class VerificationStatus { VERIFYING, VERIFIED, LINK_INVALID, UNREACHABLE }

/** [loggedIn] turns every continuation into a plain "Done". */
data class VerificationUiState(
    val status: VerificationStatus,
    val loggedIn: Boolean,
)
