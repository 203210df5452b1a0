package com.cynoro.client.feature.listdetail.members

import com.cynoro.client.core.model.Member

/**
 * Maps a list index to the key that the given function derives for that member.
 */
class MemberItemKey(
    private val key: (Member) -> Any,
    private val items: List<Member>,
) : (Int) -> Any {
    /**
     * An index outside the list throws from items[index].
     */
    override fun invoke(index: Int): Any = key(items[index])
}
