package com.cynoro.client.widget

import android.content.Context
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.GlanceTheme
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import androidx.glance.currentState
import androidx.glance.material3.ColorProviders
import androidx.glance.state.GlanceStateDefinition
import androidx.glance.state.PreferencesGlanceStateDefinition
import com.cynoro.client.core.data.widget.HomeWidgetSource
import com.cynoro.client.core.designsystem.theme.cynoroColorScheme
import com.cynoro.client.core.model.HomeSortMode
import kotlin.time.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The launcher widget: Glance provides the content composable, which observes the core
 * [HomeWidgetSource] for the sort mode stored in the widget's preferences state.
 */
class CynoroWidget : GlanceAppWidget(), KoinComponent {

    private val source: HomeWidgetSource by inject()

    override val stateDefinition: GlanceStateDefinition<*> = PreferencesGlanceStateDefinition

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            val mode = currentState(SORT_MODE_KEY).toSortMode()
            // Keyed on the mode ordinal so the flow is rebuilt only when the stored sort mode
            // changes, not on every recomposition.
            val items by remember(mode.ordinal) { source.observe(mode, ::today) }
                .collectAsState(initial = null) // null until the source first emits
            GlanceTheme(colors = COLORS) {
                WidgetContent(items = items, mode = mode)
            }
        }
    }

    companion object {
        // App palette bridged into Material 3 ColorProviders for GlanceTheme.
        private val COLORS =
            ColorProviders(light = cynoroColorScheme(false), dark = cynoroColorScheme(true))

        /**
         * Stored by enum name; renaming a HomeSortMode entry makes existing widgets fall back to
         * URGENCY.
         */
        val SORT_MODE_KEY = stringPreferencesKey("sortMode")

        // Unknown or missing names fall back to URGENCY.
        fun String?.toSortMode(): HomeSortMode =
            HomeSortMode.entries.find { it.name == this } ?: HomeSortMode.URGENCY

        /**
         * Uses the device's current default time zone, so today changes if the user changes zones.
         */
        fun today(): LocalDate = Clock.System.todayIn(TimeZone.currentSystemDefault())
    }
}
