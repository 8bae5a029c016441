// Part of the host (Robolectric stands in for Android here): the runner that the tests and the launcher share.
package ru.alranix.light.testing

import org.junit.runners.model.InitializationError
import org.robolectric.RobolectricTestRunner

/**
 * RobolectricTestRunner's static init sets java.awt.headless=true, and AWT caches that flag on first use;
 * this subclass sets it back right after, when a display is there, so that the launcher can open its window.
 */
class AppTestRunner @Throws(InitializationError::class) constructor(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    companion object {
        init {
            System.setProperty("java.awt.headless", System.getProperty("app.awt.headless") ?: System.getenv("DISPLAY").isNullOrEmpty().toString())
        }
    }
}
