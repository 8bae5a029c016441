// Part of the host (Robolectric stands in for Android here): the runner that the tests and the launcher share.
package ru.alranix.light.testing

import org.junit.runners.model.FrameworkMethod
import org.junit.runners.model.InitializationError
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import ru.alranix.light.testing.host.AndroidKeyStoreProvider
import ru.alranix.light.testing.host.StandInServer

/**
 * RobolectricTestRunner's static init sets java.awt.headless=true, and AWT caches that flag on first use;
 * this subclass sets it back right after, when a display is there, so that the launcher can open its window.
 * It also registers the AndroidKeyStore provider and starts the stand-in server, once per JVM; their package
 * stays outside the sandboxes, so every test sees the same keys and server.
 */
class AppTestRunner @Throws(InitializationError::class) constructor(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("ru.alranix.light.testing.host.").build()

    companion object {
        init {
            System.setProperty("java.awt.headless", System.getProperty("app.awt.headless") ?: System.getenv("DISPLAY").isNullOrEmpty().toString())
            AndroidKeyStoreProvider.install()
            StandInServer.start()
        }
    }
}
