package com.cynoro.stubs

import java.net.URI

/**
 * The one stand-in server of a test JVM, on the port of the server URL setting (cynoro.apiBaseUrl).
 * This package is loaded outside Robolectric's sandbox, so the runner and the tests share it.
 */
object TestServer {
    val server: StubServer by lazy {
        StubServer(URI(System.getProperty("cynoro.apiBaseUrl")).port).start()
    }
}
