package com.cynoro.client.feature.listdetail.members

/**
 * Lookup that ignores its argument and always returns null, whatever invite is passed.
 */
object InviteNullItemLookup : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
