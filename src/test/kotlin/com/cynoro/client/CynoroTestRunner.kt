package com.cynoro.client

import com.cynoro.stubs.TestServer
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Robolectric, with the stand-in task server of stubs/ started before the app, and shared with the
 * tests from outside the sandbox.
 */
class CynoroTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        // Reading the property starts the server once, before any test's app is created.
        TestServer.server
    }

    /**
     * Classes in com.cynoro.stubs load outside Robolectric's sandbox class loader. The server
     * object is then one instance, seen by both the tests and the app.
     */
    override fun createClassLoaderConfig(method: FrameworkMethod?): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("com.cynoro.stubs")
            .build()
}
