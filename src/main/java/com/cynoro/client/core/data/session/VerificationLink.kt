package com.cynoro.client.core.data.session

/** [id] comes from an increasing counter, so a token opened again after closing yields a distinct value. */
data class VerificationLink(val token: String, val id: Long)
