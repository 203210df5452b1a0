package com.cynoro.client

import com.cynoro.client.core.data.session.EmailVerification
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.session.verificationTokenFrom
import com.cynoro.stubs.TestServer
import kotlinx.coroutines.runBlocking
import org.koin.core.context.GlobalContext
import java.util.UUID

const val PASSWORD = "secret-password"

/** A new account on the stand-in server, registered and verified through the app's own session code. */
fun newVerifiedAccount(name: String = "Tester"): String {
    val koin = GlobalContext.get()
    val email = "${name.lowercase()}-${UUID.randomUUID()}@example.com"
    runBlocking {
        koin.get<SessionManager>().register(email, PASSWORD, name).getOrThrow()
        val token = verificationTokenFrom(TestServer.server.verificationLink(email))!!
        koin.get<EmailVerification>().verify(token).getOrThrow()
    }
    return email
}

/** Signs in a new verified account through the app's SessionManager; returns its e-mail. */
fun signInNewAccount(name: String = "Tester"): String {
    val email = newVerifiedAccount(name)
    runBlocking { GlobalContext.get().get<SessionManager>().login(email, PASSWORD).getOrThrow() }
    return email
}
