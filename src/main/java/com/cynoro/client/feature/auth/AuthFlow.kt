package com.cynoro.client.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel

/**
 * The logged-out flow: one form that logs in or registers, and after registering the
 * "check your email" notice.
 */
@Composable
fun AuthFlow() {
    val viewModel = koinViewModel<AuthViewModel>()
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val pendingEmail = state.pendingVerificationEmail
            if (pendingEmail != null) {
                Text("Check your email", style = MaterialTheme.typography.headlineSmall)
                Text(
                    "We sent a verification link to $pendingEmail. Open it, then log in.",
                    textAlign = TextAlign.Center,
                    modifier = Modifier.widthIn(max = 360.dp),
                )
                Button(onClick = viewModel::onBackToLogin) { Text("Back to login") }
            } else {
                AuthForm(state, viewModel)
            }
        }
    }
}

/** The fields, error and buttons of the login or register form; emits into the caller's Column. */
@Composable
private fun AuthForm(state: AuthUiState, viewModel: AuthViewModel) {
    val registering = state.mode == AuthFormMode.REGISTER
    Text(if (registering) "Create account" else "Welcome back", style = MaterialTheme.typography.headlineSmall)
    val fieldModifier = Modifier.fillMaxWidth().widthIn(max = 360.dp)
    OutlinedTextField(
        value = state.email,
        onValueChange = viewModel::onEmailChange,
        label = { Text("Email") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        modifier = fieldModifier,
    )
    OutlinedTextField(
        value = state.password,
        onValueChange = viewModel::onPasswordChange,
        label = { Text("Password") },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        modifier = fieldModifier,
    )
    if (registering) {
        OutlinedTextField(
            value = state.displayName,
            onValueChange = viewModel::onDisplayNameChange,
            label = { Text("Display name") },
            singleLine = true,
            modifier = fieldModifier,
        )
    }
    state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center) }
    Button(onClick = viewModel::onSubmit, enabled = state.canSubmit) {
        if (state.isSubmitting) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        } else {
            Text(if (registering) "Register" else "Log in")
        }
    }
    TextButton(
        onClick = {
            viewModel.onSwitchMode(if (registering) AuthFormMode.LOGIN else AuthFormMode.REGISTER)
        },
    ) {
        Text(if (registering) "Have an account? Log in" else "No account? Register")
    }
}
