package com.cynoro.client.widget

import android.content.Context
import androidx.glance.appwidget.updateAll
import com.cynoro.client.core.data.di.ApplicationScope
import com.cynoro.client.core.data.widget.HomeWidgetSource
import com.cynoro.client.core.model.HomeSortMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Keeps placed widgets current for the process's life: whenever the widget's data changes in any
 * sort mode (items, sign-in and sign-out, the end of an undo window), every widget is repainted.
 */
class WidgetUpdater(
    private val context: Context,
    private val source: HomeWidgetSource,
) : KoinComponent {
    /** The app-wide scope, so the updates stop with the rest of the app's work. */
    private val scope: CoroutineScope by inject(ApplicationScope)

    /**
     * Call this once. Every extra call adds another collector, and each change then repaints the
     * widgets again.
     */
    fun start() {
        scope.launch {
            // combine waits until every sort mode has emitted once, then emits the latest list.
            // distinctUntilChanged repaints only when some mode's data actually differs.
            combine(HomeSortMode.entries.map { source.observe(it, CynoroWidget::today) }) { it.toList() }
                .distinctUntilChanged()
                .collect { CynoroWidget().updateAll(context) }
        }
    }
}
