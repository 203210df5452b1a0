/*
 * Drives the profile photo flow on the Settings screen: the avatar starts as initials, a picked
 * PNG replaces it, and removing it brings the initials back. The picker is simulated: the test
 * writes a small PNG, waits for the app to start an activity, and returns a FileProvider URI for
 * the file as that activity's result. Each change is checked on screen and on the server through
 * ProfileNetworkDataSource.downloadAvatar.
 */
package com.cynoro.client.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import com.cynoro.client.CynoroTestRunner
import com.cynoro.client.MainActivity
import com.cynoro.client.attachment.forgetFileProviderRoots
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.session.SessionState
import com.cynoro.client.core.network.datasource.ProfileNetworkDataSource
import com.cynoro.client.signInNewAccount
import com.cynoro.client.stoppingKoinAfter
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf

@RunWith(CynoroTestRunner::class)
class ProfilePhotoTest {
    val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules = stoppingKoinAfter(compose)

    /** Notifications are allowed up front, so the only activity started for a result is the picker. */
    @Before fun setUp() {
        forgetFileProviderRoots()
        // Granting notifications here keeps a permission request out of the started activities,
        // which the test reads later.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test fun aNewPhotoBecomesTheAvatarAndRemovingItBringsBackTheInitials() {
        signInNewAccount("Pat Doe")
        compose.waitUntil(10_000) { shown("Settings") }
        compose.onNodeWithText("Settings").performClick()
        compose.waitUntil(10_000) { shown("Change photo") }
        // With no photo, the avatar shows the initials of "Pat Doe".
        compose.onNodeWithText("PD").assertExists()

        // The system photo picker hands back a PNG.
        val file = File(compose.activity.cacheDir, "attachments/picked/me.png").apply { parentFile!!.mkdirs() }
        // A 4×4 bitmap compressed to PNG; its bytes are compared with the uploaded avatar later.
        file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Clears the started activities so that the next one seen is the picker launched by the
        // tap.
        val started = shadowOf(compose.activity.application).apply { clearNextStartedActivities() }
        compose.onNodeWithText("Change photo").performClick()
        // Idles the main looper on each poll so the tap's launch can go through.
        compose.waitUntil(10_000) { (started.peekNextStartedActivity() != null).also { shadowOf(Looper.getMainLooper()).idle() } }
        // The authority must match the app's FileProvider, or getUriForFile throws.
        val photo = FileProvider.getUriForFile(compose.activity, "com.cynoro.client.fileprovider", file)
        // Answers the picker with RESULT_OK and the photo's URI, as the system picker would.
        shadowOf(compose.activity).receiveResult(started.nextStartedActivity, Activity.RESULT_OK, Intent().setData(photo))

        compose.waitUntil(10_000) { shown("Remove photo") && !shown("PD") }
        val me = (GlobalContext.get().get<SessionManager>().state.value as SessionState.LoggedIn).userId.value
        val network = GlobalContext.get().get<ProfileNetworkDataSource>()
        // The server avatar must match the picked file byte for byte.
        assertArrayEquals(file.readBytes(), runBlocking { network.downloadAvatar(me) })

        compose.onNodeWithText("Remove photo").performClick()
        compose.waitUntil(10_000) { shown("PD") && !shown("Remove photo") }
        // After removal, downloading the avatar is expected to fail.
        assertTrue(runCatching { runBlocking { network.downloadAvatar(me) } }.isFailure)
    }
}
