package com.cynoro.client.feature.todoitem.edit

import com.cynoro.client.core.model.Subitem

// Pending subitems, when present, take the place of the remote list.
private fun mergeSubitems(remote: List<Subitem>, pending: List<Subitem>?): List<Subitem> =
    pending ?: remote
