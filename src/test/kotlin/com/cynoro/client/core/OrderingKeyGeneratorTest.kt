/*
 * Asks twenty times in a row for a key between null and the current first key, checking that each
 * sorts before it and then becomes the new first.
 */
package com.cynoro.client.core

import com.cynoro.client.core.model.OrderingKeyGenerator
import org.junit.Assert.assertTrue
import org.junit.Test

class OrderingKeyGeneratorTest {
    @Test fun aKeyForTheTopKeepsSortingBeforeTheFirstKey() {
        var first = OrderingKeyGenerator.next(null)
        repeat(20) {
            val top = OrderingKeyGenerator.between(null, first)
            assertTrue("$top before $first", top < first)
            first = top
        }
    }
}
