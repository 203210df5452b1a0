package com.cynoro.client

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.navigation3.rememberViewModelStoreNavEntryDecorator
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.runtime.rememberSaveableStateHolderNavEntryDecorator
import androidx.navigation3.ui.NavDisplay
import com.cynoro.client.core.data.session.SessionState
import com.cynoro.client.core.designsystem.theme.CynoroTheme
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun App() {
    CynoroTheme {
        val vm: AppViewModel = koinViewModel()
        val session by vm.session.collectAsStateWithLifecycle()
        // The stack starts as AuthRoot with MainRoot on top, so MainFlow shows first and back from
        // it reveals AuthFlow.
        val back = rememberNavBackStack(AuthRoot, MainRoot)
        Box(Modifier.fillMaxSize()) {
            // While the session is Loading, NavDisplay is not composed at all, so neither flow
            // starts before the session resolves.
            when (session) {
                is SessionState.Loading -> LoadingScreen()
                else -> NavDisplay(
                    backStack = back,
                    onBack = { back.removeLastOrNull() },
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
    }
}

@Composable
private fun LoadingScreen() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}
