/*
 * Chooses the app's top-level screen from the session state and from any pending e-mail
 * verification link. App reads the session through AppViewModel and the pending link from the
 * injected EmailVerification. While the session is Loading it shows only a spinner. Otherwise a
 * back stack rooted at AuthRoot or MainRoot drives NavDisplay. When the session changes, a
 * LaunchedEffect replaces that root, and the verification screen is drawn over whichever branch is
 * showing.
 */
package com.cynoro.client

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.navigation3.rememberViewModelStoreNavEntryDecorator
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.runtime.rememberSaveableStateHolderNavEntryDecorator
import androidx.navigation3.ui.NavDisplay
import com.cynoro.client.core.data.session.EmailVerification
import com.cynoro.client.core.data.session.SessionState
import com.cynoro.client.core.designsystem.theme.CynoroTheme
import com.cynoro.client.feature.auth.AuthFlow
import com.cynoro.client.feature.auth.VerificationScreen
import com.cynoro.client.navigation.AppShell
import kotlinx.serialization.Serializable
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/** Root of the logged-out flow. */
@Serializable
data object AuthRoot : NavKey

/** Root of the logged-in flow. */
@Serializable
data object MainRoot : NavKey

@Composable
fun App() {
    CynoroTheme {
        val vm: AppViewModel = koinViewModel()
        val session by vm.session.collectAsStateWithLifecycle()
        // A null value means there is no link to show, so nothing is drawn over the flows.
        val pendingLink by koinInject<EmailVerification>().pending.collectAsStateWithLifecycle()
        Box(Modifier.fillMaxSize()) {
            // The back stack is only created once the session has left Loading.
            when (session) {
                is SessionState.Loading -> LoadingScreen()
                else -> {
                    // The root follows the session: logged out shows AuthFlow, logged in MainFlow.
                    val root = if (session is SessionState.LoggedIn) MainRoot else AuthRoot
                    // The root passed here seeds the stack only when it is first created, so a
                    // later change of root reaches the stack only through the effect below.
                    val back = rememberNavBackStack(root)
                    LaunchedEffect(root) {
                        // The new root is added before the others are removed, so the stack is
                        // never empty in between: after login, [AuthRoot] becomes [AuthRoot,
                        // MainRoot] and then [MainRoot].
                        if (back.last() != root) {
                            back.add(root)
                            back.removeAll { it != root }
                        }
                    }
                    NavDisplay(
                        backStack = back,
                        // The stack is never emptied.
                        onBack = { if (back.size > 1) back.removeLastOrNull() },
                        entryDecorators = listOf(
                            rememberSaveableStateHolderNavEntryDecorator(),
                            rememberViewModelStoreNavEntryDecorator(),
                        ),
                        entryProvider = entryProvider {
                            entry<AuthRoot> { AuthFlow() }
                            entry<MainRoot> { MainFlow() }
                        },
                    )
                }
            }
            // A pending e-mail verification link shows over either flow.
            pendingLink?.let { VerificationScreen(it) }
        }
    }
}

@Composable
private fun MainFlow() {
    AppShell()
}

@Composable
private fun LoadingScreen() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}
