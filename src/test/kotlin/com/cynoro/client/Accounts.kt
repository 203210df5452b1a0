package com.cynoro.client

import com.cynoro.client.core.data.session.EmailVerification
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.session.verificationTokenFrom
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.notification.NotificationRuntime
import com.cynoro.stubs.TestServer
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.context.GlobalContext
import java.util.UUID

const val PASSWORD = "secret-password"

/** A new account on the stand-in server, registered and verified through the app's own session code. */
fun newVerifiedAccount(name: String = "Tester"): String {
    val koin = GlobalContext.get()
    // A random UUID keeps the address unique for every test, e.g. tester-<uuid>@example.com.
    val email = "${name.lowercase()}-${UUID.randomUUID()}@example.com"
    runBlocking {
        koin.get<SessionManager>().register(email, PASSWORD, name).getOrThrow()
        // The !! fails the test right away if no token can be read from the server's link.
        val token = verificationTokenFrom(TestServer.server.verificationLink(email))!!
        koin.get<EmailVerification>().verify(token).getOrThrow()
    }
    return email
}

/**
 * Signs [email] in through the app's SessionManager. Where the app's notification runtime runs (not in
 * restartApp's graph), waits for the sign-in's own sync to end (its last step takes the notification
 * baseline), so none of its pulls lands on top of a test's writes.
 */
fun signIn(email: String) = runBlocking {
    val koin = GlobalContext.get()
    koin.get<SessionManager>().login(email, PASSWORD).getOrThrow()
    // Without a NotificationRuntime, no baseline is ever written, so waiting for it would only
    // time out.
    if (koin.getOrNull<NotificationRuntime>() == null) return@runBlocking
    val settings = koin.get<CynoroDatabase>().settingsQueries
    // Polls every 20 ms for up to 10 s; if the row never appears, withTimeout throws and the test
    // fails.
    withTimeout(10_000) { while (settings.selectByKey("notifications.baselined").executeAsOneOrNull() == null) delay(20) }
}

/** Signs in a new verified account; returns its e-mail. */
fun signInNewAccount(name: String = "Tester"): String = newVerifiedAccount(name).also(::signIn)
