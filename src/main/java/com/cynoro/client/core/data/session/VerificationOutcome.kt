package com.cynoro.client.core.data.session

/** Result of an e-mail verification request. */
enum class VerificationOutcome { VERIFIED, LINK_INVALID }
