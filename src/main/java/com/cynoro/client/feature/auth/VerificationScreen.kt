/*
 * Shows the outcome of an email verification link. The public composable obtains a view model for
 * the link, collects its UI state and passes it to a stateless overload, along with the view
 * model's continue and retry callbacks. The stateless overload draws one layout per verification
 * status. It holds no state of its own, so what it shows depends only on the status and the
 * loggedIn flag it receives.
 */
package com.cynoro.client.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

import com.cynoro.client.core.data.session.VerificationLink
import com.cynoro.client.core.designsystem.theme.CynoroTheme

/**
 * "Verifying your email…" + a terminal result: one spinner, then "verified",
 * "link expired", or "couldn't reach the server".
 *
 * Once already logged in, it hides the "go to login" continuation in favor of
 * a plain "Done".
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun VerificationScreen(link: VerificationLink) {
    // The key includes the link id, so each distinct link gets its own view model instance instead
    // of reusing one created for another link. The token is passed to the view model as a
    // construction parameter.
    val viewModel = koinViewModel<VerificationViewModel>(
        key = "verification-${link.id}",
        parameters = { parametersOf(link.token) },
    )
    // Collection pauses while the lifecycle is below started, and each new state read through the
    // delegate recomposes the screen.
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    // Back behaves like the Continue button.
    BackHandler(onBack = viewModel::onContinue)

    VerificationScreen(
        uiState = state,
        onContinue = viewModel::onContinue,
        onRetry = viewModel::onRetry,
    )
}

@Composable
internal fun VerificationScreen(
    uiState: VerificationUiState,
    onContinue: () -> Unit,
    onRetry: () -> Unit,
) {
    // Both labels become Done when the user is logged in. Otherwise a success reads Continue to
    // login and a failure reads Back to login, and both buttons call onContinue.
    val continueLabel = if (uiState.loggedIn) "Done" else "Continue to login"
    val retryContinueLabel = if (uiState.loggedIn) "Done" else "Back to login"

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Exactly one branch renders per status, and each places its children into the
            // centered column.
            when (uiState.status) {
                VerificationStatus.VERIFYING -> {
                    CircularProgressIndicator()
                    Spacer(Modifier.height(16.dp))
                    Text("Verifying your email…")
                }
                VerificationStatus.VERIFIED -> {
                    Message("✓ You're verified", "Your account is ready.")
                    Button(onClick = onContinue) { Text(continueLabel) }
                }
                VerificationStatus.LINK_INVALID -> {
                    Message(
                        title = "Link expired or already used",
                        body = "This link has expired or was already used. If you've verified already, just log in.",
                    )
                    Button(onClick = onContinue) { Text(retryContinueLabel) }
                }
                // Only this status offers retry, as the primary button, while leaving stays
                // available as a lower-emphasis text button.
                VerificationStatus.UNREACHABLE -> {
                    Message(
                        title = "Couldn't reach the server",
                        body = "Check your connection and try again — the link still works.",
                    )
                    Button(onClick = onRetry) { Text("Try again") }
                    TextButton(onClick = onContinue) { Text(retryContinueLabel) }
                }
            }
        }
    }
}

/**
 * Emits the title and body directly into the caller's column. It caps the body width at 360dp and
 * ends with a 24dp gap before the buttons the caller adds next.
 */
@Composable
private fun Message(title: String, body: String) {
    Text(title, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
    Spacer(Modifier.height(8.dp))
    Text(
        body,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.widthIn(max = 360.dp),
    )
    Spacer(Modifier.height(24.dp))
}

@Preview
@Composable
private fun VerificationScreenPreview() {
    CynoroTheme { }
}
