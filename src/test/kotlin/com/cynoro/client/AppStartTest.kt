/*
 * Checks the first screen: signed out it shows the sign-in form, and signed in it shows the Lists
 * shell.
 */
package com.cynoro.client

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(CynoroTestRunner::class)
class AppStartTest {
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * compose is not a rule by itself. This chain wraps it, so Koin stops only after the activity
     * has closed.
     */
    @get:Rule val rules = stoppingKoinAfter(compose)

    @Test fun startsOnTheSignInForm() {
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Log in").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Welcome back").assertExists()
    }

    @Test fun signedInStartShowsTheShell() {
        signInNewAccount()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Lists").fetchSemanticsNodes().isNotEmpty() }
    }
}
