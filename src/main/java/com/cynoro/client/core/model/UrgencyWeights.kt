package com.cynoro.client.core.model

/**
 * Weights that drive the urgency ordering of the user's tasks. [balance] lies
 * in [BALANCE_RANGE] (default 50); [lookAheadDays] lies in [LOOK_AHEAD_RANGE]
 * (default 14).
 */
data class UrgencyWeights(
    val balance: Int = DEFAULT_BALANCE,
    val lookAheadDays: Int = DEFAULT_LOOK_AHEAD_DAYS,
) {
    /**
     * The ranges are not enforced here, so callers must validate input against them before
     * constructing an instance.
     */
    companion object {
        const val DEFAULT_BALANCE = 50
        const val DEFAULT_LOOK_AHEAD_DAYS = 14

        /** Valid input range for [balance]. */
        val BALANCE_RANGE = 0..100

        /** Valid input range for [lookAheadDays]. */
        val LOOK_AHEAD_RANGE = 1..60
    }
}
