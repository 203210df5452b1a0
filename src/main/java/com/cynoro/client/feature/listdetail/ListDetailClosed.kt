package com.cynoro.client.feature.listdetail

/** Why the list detail screen closed: the List is gone upstream, was deleted here, or was left. */
enum class ListDetailClosed { GONE, DELETED, LEFT }
