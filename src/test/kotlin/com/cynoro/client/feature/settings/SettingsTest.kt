/*
 * Tests the Settings tab under Robolectric: the urgency balance slider and its reset as they
 * affect Home's urgency order, keeping a notification toggle, the profile, and signing out. It
 * reuses Home's helpers, including the account with three items whose urgency order is known.
 * Settings are changed through the UI and checked on screen and through the app's Koin
 * repositories.
 */
package com.cynoro.client.feature.settings

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import com.cynoro.client.CynoroTestRunner
import com.cynoro.client.MainActivity
import com.cynoro.client.core.data.repository.NotificationSettingsRepository
import com.cynoro.client.core.model.NotificationCategory
import com.cynoro.client.stoppingKoinAfter
import com.cynoro.client.feature.home.openTab
import com.cynoro.client.feature.home.signInWithTwoLists
import com.cynoro.client.feature.home.sortBy
import com.cynoro.client.feature.home.waitFor
import com.cynoro.client.feature.home.waitForOrder
import com.cynoro.client.signInNewAccount
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext

@RunWith(CynoroTestRunner::class)
class SettingsTest {
    val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules = stoppingKoinAfter(compose)

    /**
     * Signs in a new account, opens Settings, and waits until the profile shows the account's
     * email, which it returns.
     */
    private fun openSettings(name: String = "Sam"): String {
        val email = signInNewAccount(name)
        compose.waitFor("Settings")
        compose.openTab("Settings")
        compose.waitFor(email)
        return email
    }

    @Test fun theSavedUrgencyBalanceOrdersHomeAndResetRestoresIt() {
        compose.signInWithTwoLists()
        compose.openTab("Settings")
        // The balance starts even.
        compose.waitFor("Due date 50% · priority 50%")
        compose.onNodeWithContentDescription("Due date versus priority")
            .performSemanticsAction(SemanticsActions.SetProgress) { it(100f) }
        compose.waitFor("Due date 100% · priority 0%")
        compose.openTab("Home")
        compose.sortBy("Urgency")
        // With only the due date counting, urgency gives the same order as sorting by due date.
        compose.waitForOrder("Pay rent", "Buy milk", "Wash car")
        compose.openTab("Settings")
        compose.onNodeWithText("Reset").performScrollTo().performClick()
        compose.waitFor("Due date 50% · priority 50%")
        compose.openTab("Home")
        // Back at half each, Buy milk leads again; Home keeps Urgency as its sort from before.
        compose.waitForOrder("Buy milk", "Wash car", "Pay rent")
    }

    @Test fun aNotificationCategoryToggleIsKept() {
        openSettings()
        // The switches follow NotificationCategory's order: reminders, assignments, invitations.
        fun assignments() = compose.onAllNodes(isToggleable())[1]
        // Assignments start on; one tap turns them off.
        assignments().assertIsOn().performScrollTo().performClick()
        val settings = GlobalContext.get().get<NotificationSettingsRepository>()
        // Waits until the stored setting, not only the switch, reads off.
        compose.waitUntil(10_000) { !runBlocking { settings.isEnabled(NotificationCategory.ASSIGNMENT) } }
        compose.openTab("Home")
        // Leaving Settings and coming back rebuilds the switches, so the one checked below
        // reflects the stored value.
        compose.openTab("Settings")
        compose.waitFor("Assignments")
        assignments().assertIsOff()
    }

    @Test fun theProfileShowsTheAccount() {
        openSettings("Pat")
        // The profile shows the name given at sign-up.
        compose.onNodeWithText("Pat").assertExists()
    }

    @Test fun signingOutShowsTheSignInForm() {
        openSettings()
        compose.onNodeWithText("Sign out").performScrollTo().performClick()
        // Signing out returns to the sign-in form, whose greeting reads "Welcome back".
        compose.waitFor("Welcome back")
    }
}
