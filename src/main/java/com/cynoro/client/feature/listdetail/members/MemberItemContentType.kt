package com.cynoro.client.feature.listdetail.members

import com.cynoro.client.core.model.Member

/**
 * Maps a list index to the content type of the member at that position.
 */
class MemberItemContentType(
    private val contentType: (Member) -> Any?,
    private val items: List<Member>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
