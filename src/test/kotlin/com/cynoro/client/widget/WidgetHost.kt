package com.cynoro.client.widget

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import com.cynoro.client.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The home-screen widget [id] on a Robolectric launcher (AppWidgetManager's shadow): placed, laid out and tapped as a user would. */
class WidgetHost(private val app: Application, private val id: Int) {
    /** Places the widget as a launcher does: binds an id, then the update broadcast. */
    fun place() {
        val provider = ComponentName(app, CynoroWidgetReceiver::class.java)
        shadowOf(AppWidgetManager.getInstance(app)).run {
            // Views are rebuilt on every update, so each read shows the latest RemoteViews.
            setAlwaysRecreateViewsDuringUpdate(true)
            addBoundWidget(id, AppWidgetProviderInfo().apply { this.provider = provider })
        }
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
    }

    /** The widget's views, laid out as on a home screen (so its list holds its rows). */
    fun views(view: View? = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)?.apply {
        // The list is measured exactly at 1000×2000, since an unlaid list holds no rows.
        measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 2000)
    }): List<View> = listOfNotNull(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** What the widget shows, once the main looper has run the work that Glance hands to it (as a launcher's would). */
    fun texts(): List<String> {
        ShadowLooper.idleMainLooper()
        return views().filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotEmpty() }
    }

    fun view(text: String) = views().first { (it as? TextView)?.text?.toString() == text }

    /** Taps [view] (or the nearest tappable view around it) and plays Glance's trampolines as Android would; returns the intent it ends at for MainActivity, if any. */
    @Suppress("UNCHECKED_CAST")
    fun tap(view: View): Intent? {
        shadowOf(app).clearNextStartedActivities()
        // This climbs to the first clickable ancestor or CheckBox. It throws
        // NoSuchElementException when there is none.
        generateSequence(view) { it.parent as? View }.first { it.hasOnClickListeners() || it is CheckBox }.performClick()
        while (true) {
            val next = shadowOf(app).nextStartedActivity ?: return null
            // A started intent with no component is skipped.
            val name = next.component?.className ?: continue
            if (name == MainActivity::class.java.name) return next
            // A trampoline is created so its onCreate can start the next activity. The loop ends
            // on MainActivity, or with null once nothing more was started.
            Robolectric.buildActivity(Class.forName(name) as Class<Activity>, next).create()
        }
    }
}
