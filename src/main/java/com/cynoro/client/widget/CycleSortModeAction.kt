package com.cynoro.client.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import com.cynoro.client.core.model.HomeSortMode

/**
 * Advances the widget's sort mode to the next entry of [HomeSortMode.entries] (wrapping around)
 * and repaints this widget.
 */
class CycleSortModeAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        updateAppWidgetState(context, PreferencesGlanceStateDefinition, glanceId) { prefs ->
            val current = CynoroWidget.toSortMode(prefs[CynoroWidget.SORT_MODE_KEY])
            // The modulo wraps the last mode back to the first, so tapping keeps cycling through
            // every mode.
            val next = HomeSortMode.entries[(current.ordinal + 1) % HomeSortMode.entries.size]
            // The mode is stored by name, so it is read back through CynoroWidget.toSortMode.
            prefs.toMutablePreferences().apply { this[CynoroWidget.SORT_MODE_KEY] = next.name }
        }
        // Only this widget repaints, because the sort mode lives in its own Glance state.
        CynoroWidget().update(context, glanceId)
    }
}
