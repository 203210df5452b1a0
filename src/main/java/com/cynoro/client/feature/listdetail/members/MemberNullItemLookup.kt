package com.cynoro.client.feature.listdetail.members

/**
 * Lookup that ignores its argument and always returns null, whatever member is passed.
 */
object MemberNullItemLookup : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
