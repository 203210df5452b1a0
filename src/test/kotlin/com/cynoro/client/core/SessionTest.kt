/*
 * Runs the app's session layer against the test server: registration and verification, login, a
 * refused access token followed by a refresh, a refused refresh that ends the session, and logout.
 * Each test starts with restartApp and ends with stopApp. Koin members are read through getters,
 * so they always come from the current graph. Outcomes are read from SessionManager.state and
 * TokenManager.state, and from the persisted tokens and cached membership rows.
 */
package com.cynoro.client.core

import com.cynoro.client.CynoroTestRunner
import com.cynoro.client.PASSWORD
import com.cynoro.client.core.data.di.ApplicationScope
import com.cynoro.client.core.data.error.DataError
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.data.session.EmailVerification
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.session.SessionState
import com.cynoro.client.core.data.session.verificationTokenFrom
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.model.UserId
import com.cynoro.client.core.network.auth.AuthTokens
import com.cynoro.client.core.network.auth.JwtUtil
import com.cynoro.client.core.network.auth.TokenManager
import com.cynoro.client.core.network.auth.TokenState
import com.cynoro.client.core.network.auth.TokenStorage
import com.cynoro.client.core.network.datasource.AuthNetworkDataSource
import com.cynoro.client.core.network.error.ApiError
import com.cynoro.client.signInNewAccount
import com.cynoro.client.stopApp
import com.cynoro.stubs.TestServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import java.util.UUID

/** Login, refresh after a 401 and logout, through the app's SessionManager and TokenManager against the stand-in. */
@RunWith(CynoroTestRunner::class)
class SessionTest {
    private val koin get() = GlobalContext.get()
    private val session get() = koin.get<SessionManager>()
    private val tokens get() = koin.get<TokenManager>()
    private val lists get() = koin.get<ListRepository>()

    @Before fun start() = restartApp()

    @After fun stop() = stopApp()

    /**
     * Throws ClassCastException when no tokens are present, failing the test at that point.
     */
    private fun present() = (tokens.state.value as TokenState.Present).tokens

    /**
     * Returns the first state that matches and fails after 10 s rather than hanging.
     */
    private suspend fun awaitState(match: (SessionState) -> Boolean) = withTimeout(10_000) { session.state.first(match) }

    /**
     * Reads the membership join straight from the database. This is the local cache that logout
     * and a refused refresh are expected to empty.
     */
    private suspend fun cachedLists(userId: UserId) =
        koin.get<CynoroDatabase>().membershipsQueries.selectListsForUser(userId.value).executeAsList()

    @Test fun logsInOnceVerified() = runBlocking {
        // A new address per run keeps registration from hitting an existing account.
        val email = "new-${UUID.randomUUID()}@example.com"
        session.register(email, PASSWORD, "New").getOrThrow()
        // Before verification, the correct password is refused with ACCOUNT_NOT_VERIFIED, carried
        // as DataError.Rejected.
        assertEquals("ACCOUNT_NOT_VERIFIED", (session.login(email, PASSWORD).exceptionOrNull() as DataError.Rejected).code)
        // The token is taken from the link the server recorded for this address.
        koin.get<EmailVerification>().verify(verificationTokenFrom(TestServer.server.verificationLink(email))!!).getOrThrow()
        // After verification, a wrong password gets INVALID_CREDENTIALS instead, so the two
        // refusals are told apart by code.
        assertEquals("INVALID_CREDENTIALS", (session.login(email, "wrong").exceptionOrNull() as DataError.Rejected).code)

        session.login(email, PASSWORD).getOrThrow()
        val state = awaitState { it is SessionState.LoggedIn } as SessionState.LoggedIn
        // The session's user id is the access token's subject claim, and the tokens in memory are
        // the ones persisted.
        assertEquals(JwtUtil.subject(present().accessToken), state.userId.value)
        assertEquals(present(), koin.get<TokenStorage>().loadTokens())
    }

    @Test fun aRefusedAccessTokenIsRefreshed() {
        signInNewAccount()
        runBlocking {
            awaitState { it is SessionState.LoggedIn }
            val issued = present()
            // Same claims, a signature the server never issued: it answers 401.
            val forged = issued.copy(accessToken = issued.accessToken.substringBeforeLast('.') + ".forged")
            // From here on the client sends the forged access token, while the refresh token stays
            // valid.
            tokens.store(forged)
            // Any authorised call serves as the trigger. The 401 leads to a refresh and a retry,
            // so createList still succeeds.
            lists.createList("Groceries", "🛒").getOrThrow()
            assertNotEquals(forged.accessToken, present().accessToken)
            // The refresh token is replaced too, and the new pair is what storage holds.
            assertNotEquals(issued.refreshToken, present().refreshToken)
            assertEquals(present(), koin.get<TokenStorage>().loadTokens())
            assertTrue(session.state.value is SessionState.LoggedIn)
        }
    }

    @Test fun aRefusedRefreshEndsTheSession() {
        signInNewAccount()
        runBlocking {
            val me = (awaitState { it is SessionState.LoggedIn } as SessionState.LoggedIn).userId
            lists.createList("Chores", "🧹").getOrThrow()
            // Both tokens fail: the access token's signature is forged and the refresh token was
            // never issued, so the refresh itself gets 401.
            tokens.store(AuthTokens(present().accessToken.substringBeforeLast('.') + ".forged", "revoked"))

            // The first 401 reaches the caller as DataError.Rejected with that status.
            assertEquals(401, (lists.refresh().exceptionOrNull() as DataError.Rejected).status)
            awaitState { it == SessionState.LoggedOut }
            assertNull(koin.get<TokenStorage>().loadTokens())
            // The cached lists may be cleared after the state changes, so this polls every 20 ms
            // until they are empty.
            withTimeout(10_000) { while (cachedLists(me).isNotEmpty()) delay(20) }
        }
    }

    @Test fun logsOutLocallyAndOnTheServer() {
        signInNewAccount()
        runBlocking {
            val me = (awaitState { it is SessionState.LoggedIn } as SessionState.LoggedIn).userId
            lists.createList("Chores", "🧹").getOrThrow()
            val refreshToken = present().refreshToken
            val appJob = koin.get<CoroutineScope>(ApplicationScope).coroutineContext.job
            // A snapshot of the application scope's running jobs, so that the jobs logout adds can
            // be told apart and awaited.
            val running = appJob.children.toSet()

            session.logout()
            // The server is told in the background: wait for what logout started.
            withTimeout(10_000) { (appJob.children.toSet() - running).forEach { it.join() } }

            // The first state that is no longer LoggedIn must be LoggedOut.
            assertEquals(SessionState.LoggedOut, awaitState { it !is SessionState.LoggedIn })
            assertNull(koin.get<TokenStorage>().loadTokens())
            assertTrue(cachedLists(me).isEmpty())
            // The old refresh token goes straight to the network source, bypassing the session. A
            // 401 shows the server revoked it.
            val refused = runCatching { koin.get<AuthNetworkDataSource>().refresh(refreshToken) }.exceptionOrNull()
            assertEquals(401, (refused as ApiError.Http).status)
        }
    }
}
