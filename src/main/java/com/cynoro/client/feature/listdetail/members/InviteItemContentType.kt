package com.cynoro.client.feature.listdetail.members

import com.cynoro.client.core.model.Invite

/**
 * Maps a list index to the content type of the invite at that position.
 */
class InviteItemContentType(
    private val contentType: (Invite) -> Any?,
    private val items: List<Invite>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
