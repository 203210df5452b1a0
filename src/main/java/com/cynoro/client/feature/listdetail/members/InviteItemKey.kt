package com.cynoro.client.feature.listdetail.members

import com.cynoro.client.core.model.Invite

/**
 * Maps a list index to the key that the given function derives for that invite.
 */
class InviteItemKey(
    private val key: (Invite) -> Any,
    private val items: List<Invite>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
