/*
 * Serves as the app's entry activity: it binds the attachment and photo-picker helpers to itself,
 * passes incoming intents (verification links and notification taps) to their handlers, and hosts
 * the Compose App. Intents are routed on first creation and on each new intent, but not when the
 * activity is restored from saved state. After login, it requests notification permission only if
 * the flag in shared preferences is unset. Capability state is re-read after each permission
 * result and on every resume.
 */
package com.cynoro.client

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.cynoro.client.attachment.AndroidAttachmentFiles
import com.cynoro.client.core.data.notification.NotificationTapRouter
import com.cynoro.client.core.data.notification.decodeNotificationTarget
import com.cynoro.client.core.data.session.EmailVerification
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.session.SessionState
import com.cynoro.client.core.data.session.verificationTokenFrom
import com.cynoro.client.notification.AndroidNotificationCapabilities
import com.cynoro.client.profile.AndroidPhotoPicker
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

class MainActivity : ComponentActivity() {
    private val router: NotificationTapRouter by inject()
    // Observed for the "ask for notifications once they're logged in" auto-prompt below.
    internal val sessionManager: SessionManager by inject()
    private val emailVerification: EmailVerification by inject()
    private val capabilities: AndroidNotificationCapabilities by inject()
    private val attachmentFiles: AndroidAttachmentFiles by inject()
    private val photoPicker: AndroidPhotoPicker by inject()
    /**
     * Created as a field initializer so the launcher is registered before the activity starts, as
     * the Activity Result API requires. The granted flag is ignored and capabilities are re-read
     * instead.
     */
    private val requestNotificationPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { capabilities.refresh() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        attachmentFiles.register(this)
        photoPicker.register(this)
        // When restored from saved state, the same intent is still attached, so routing it again
        // would repeat the verification or navigation.
        if (savedInstanceState == null) route(intent)
        setContent { App() }
        lifecycleScope.launch {
            // The block restarts each time the activity returns to STARTED, so the prompt check
            // can run again while logged in. The stored flag is what keeps it to one prompt.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                sessionManager.state.first { it is SessionState.LoggedIn }
                askForNotificationPermissionOnce()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent pointing at the newest intent rather than the launch one.
        setIntent(intent)
        route(intent)
    }

    override fun onResume() {
        super.onResume()
        // Re-sync the notification capabilities from the OS.
        capabilities.refresh()
    }

    private fun route(intent: Intent) {
        when (intent.action) {
            Intent.ACTION_VIEW ->
                verificationTokenFrom(intent.dataString)?.let(emailVerification::open)
            "com.cynoro.client.OPEN_NOTIFICATION" ->
                decodeNotificationTarget(intent.getStringExtra("com.cynoro.client.NOTIFICATION_TARGET"))
                    ?.let(router::open)
            else -> Unit
        }
    }

    internal fun askForNotificationPermissionOnce() {
        val prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Below Android 13 this permission is not requested at runtime, so nothing is asked.
        val needsPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        if (!needsPermission || prefs.getBoolean(ASKED_KEY, false)) return

        // Written before launching, so a denial or a dismissed dialog still counts as asked.
        prefs.edit { putBoolean(ASKED_KEY, true) }
        requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    private companion object {
        const val PREFS = "notifications"
        const val ASKED_KEY = "permission_asked"
    }
}
