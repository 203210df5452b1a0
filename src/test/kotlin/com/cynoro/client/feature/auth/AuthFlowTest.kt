/*
 * Drives MainActivity's login, registration and email-verification screens through the Compose
 * test APIs, finding nodes by their visible text while the app talks to the test server.
 * Verification links reach the activity as VIEW intents through deliver, both when signed out and
 * over the signed-in shell. Every account gets a random address, so each test starts with a new
 * user.
 */
package com.cynoro.client.feature.auth

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.cynoro.client.BuildConfig
import com.cynoro.client.CynoroTestRunner
import com.cynoro.client.MainActivity
import com.cynoro.client.PASSWORD
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.deliver
import com.cynoro.client.newVerifiedAccount
import com.cynoro.client.signInNewAccount
import com.cynoro.client.stoppingKoinAfter
import com.cynoro.stubs.TestServer
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import java.util.UUID

@RunWith(CynoroTestRunner::class)
class AuthFlowTest {
    val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules = stoppingKoinAfter(compose)

    /**
     * Passes on one or more matching nodes, whereas onNodeWithText would fail on none or on
     * duplicates.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits for the button first, so the screen has loaded. Each field is then found by its label
     * and typed into before the click.
     */
    private fun submit(button: String, vararg fields: Pair<String, String>) {
        waitFor(button)
        fields.forEach { (label, text) -> compose.onNodeWithText(label).performTextInput(text) }
        compose.onNodeWithText(button).performClick()
    }

    /** The link as MainActivity's VIEW intent. */
    private fun open(link: String) = compose.activity.deliver(Intent(Intent.ACTION_VIEW, Uri.parse(link)))

    private fun newEmail() = "auth-${UUID.randomUUID()}@example.com"

    @Test fun registersThenTheEmailedLinkVerifies() {
        val email = newEmail()
        // Without fields, submit only waits for and clicks the link to the register screen.
        submit("No account? Register")
        submit("Register", "Email" to email, "Password" to PASSWORD, "Display name" to "Ann")
        waitFor("Check your email")
        // The server recorded this link for the address, and !! fails the test if there is none.
        open(TestServer.server.verificationLink(email)!!)
        waitFor("✓ You're verified")
        compose.onNodeWithText("Continue to login").performClick()
        waitFor("Welcome back")
        compose.onNodeWithText("✓ You're verified").assertDoesNotExist()
        // The verified banner is gone and the address shows on the login screen.
        compose.onNodeWithText(email).assertExists()
    }

    @Test fun aLinkThatIsNoLongerValidSaysSo() {
        // A token the server never issued gets the same screen as an expired one.
        open("${BuildConfig.API_BASE_URL}/auth/verify?token=no-such-token")
        waitFor("Link expired or already used")
        compose.onNodeWithText("Back to login").performClick()
        waitFor("Welcome back")
    }

    @Test fun aLinkOpenedWhileSignedInShowsOverTheShellAndEndsInDone() {
        signInNewAccount()
        waitFor("Settings")
        val email = newEmail()
        // Registers a second account outside the UI, so its link can be opened while the first
        // stays signed in.
        runBlocking { GlobalContext.get().get<SessionManager>().register(email, PASSWORD, "Later").getOrThrow() }
        open(TestServer.server.verificationLink(email)!!)
        waitFor("✓ You're verified")
        compose.onNodeWithText("Done").performClick()
        // Waits for the overlay's text to disappear, so the next check sees the shell and not the
        // overlay above it.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("✓ You're verified").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Settings").assertExists()
    }

    @Test fun signingInReachesTheShell() {
        // The account is created outside the UI, so only the login happens on screen.
        val email = newVerifiedAccount("Signer")
        submit("Log in", "Email" to email, "Password" to PASSWORD)
        waitFor("Settings")
        compose.onNodeWithText("Home").assertExists()
    }

    @Test fun aWrongPasswordIsRefused() {
        val email = newVerifiedAccount("Wrong")
        submit("Log in", "Email" to email, "Password" to "not-the-password")
        waitFor("Incorrect email or password.")
    }

    @Test fun anUnverifiedAccountAndAnEmptyFieldAreRefused() {
        val email = newEmail()
        runBlocking { GlobalContext.get().get<SessionManager>().register(email, PASSWORD, "Una").getOrThrow() }
        submit("Log in", "Email" to email, "Password" to PASSWORD)
        // The password is correct, but the account is unverified, and that gets its own message.
        waitFor("Please verify your email before logging in.")
        submit("No account? Register")
        // No display name is typed, so the form is refused with the message below.
        submit("Register", "Email" to newEmail(), "Password" to PASSWORD)
        waitFor("An e-mail address, a password and a name are required.")
    }
}
