package com.cynoro.client.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** The AppWidgetProvider entry point for [CynoroWidget]. */
class CynoroWidgetReceiver : GlanceAppWidgetReceiver() {
    /**
     * One widget instance is created per receiver instance and serves every placed widget.
     */
    override val glanceAppWidget: GlanceAppWidget = CynoroWidget()
}
