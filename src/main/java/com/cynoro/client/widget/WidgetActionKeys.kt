package com.cynoro.client.widget

import androidx.glance.action.ActionParameters

/**
 * Glance [ActionParameters] keys the widget's interactive targets carry so the
 * matching [androidx.glance.appwidget.action.ActionCallback] knows which row to
 * act on.
 */
object WidgetActionKeys {
    /**
     * Key names must match what the widget rows put into their action parameters.
     */
    val TODO_ITEM_ID = ActionParameters.Key<String>("todoItemId")
    val LIST_ID = ActionParameters.Key<String>("listId")
}
