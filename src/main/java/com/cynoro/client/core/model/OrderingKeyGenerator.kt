package com.cynoro.client.core.model

/**
 * Generates fractional ordering keys for client-side item reordering.
 *
 * Keys are lowercase alphanumeric strings compared lexicographically, so sorting by
 * `orderingKey` orders items. [FIRST_KEY] is used when there is no previous key.
 */
object OrderingKeyGenerator {
    private const val ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyz"
    private const val FIRST_KEY = "a0"
    private const val OVERFLOW_CHAR = 'i'

    /**
     * A key that sorts after [lastKey]. If [lastKey] is null or empty, returns [FIRST_KEY]; if its last
     * char is at the alphabet end or not in the alphabet, appends OVERFLOW_CHAR.
     */
    fun next(lastKey: String?): String {
        if (lastKey.isNullOrEmpty()) return FIRST_KEY
        val lastChar = lastKey.last()
        val idx = ALPHABET.indexOf(lastChar)
        // Bumps the last char by one, e.g. "a0" becomes "a1"; at 'z' it would overflow, so it
        // appends instead.
        return if (idx >= 0 && idx < ALPHABET.lastIndex) {
            lastKey.dropLast(1) + ALPHABET[idx + 1]
        } else {
            // Appending keeps the key greater, e.g. "az" becomes "azi".
            lastKey + OVERFLOW_CHAR
        }
    }

    /**
     * A key sorting between [before] and [after]. Pass null for an open end.
     *
     * After the shared prefix, the middle character is taken when the differing characters are at
     * least two apart; otherwise [before]'s character is kept and the rest of [before] is advanced
     * with [next].
     */
    fun between(before: String?, after: String?): String {
        if (after == null) return next(before)
        if (before == null) return midpoint("", after)
        return midpoint(before, after)
    }

    private fun midpoint(before: String, after: String): String {
        var i = 0
        // Skips the shared prefix; i stops at the first differing position or the shorter length.
        while (i < before.length && i < after.length && before[i] == after[i]) i++
        val commonPrefix = before.substring(0, i)
        val beforeIndex = if (i < before.length) ALPHABET.indexOf(before[i]) else -1
        // An exhausted after counts as past the alphabet end, so any before char fits below it.
        val afterIndex = if (i < after.length) ALPHABET.indexOf(after[i]) else ALPHABET.length
        val diff = afterIndex - beforeIndex
        return when {
            // Halves the gap, e.g. "a0" and "a4" give "a2"; "" and "a0" give "4".
            diff >= 2 && beforeIndex + diff / 2 > 0 -> commonPrefix + ALPHABET[beforeIndex + diff / 2]
            // Nothing sorts before a bare lowest char, so with before exhausted the key takes the
            // lowest char and a key below the rest of after: "" and "1" give "0h", "" and "0h" give "08".
            beforeIndex == -1 -> commonPrefix + ALPHABET[0] + midpoint("", after.substring(i + 1))
            else -> commonPrefix + ALPHABET[beforeIndex] + next(before.substring(i + 1))
        }
    }
}
