// Part of the host: starts the app as Android would (Robolectric builds the activity named by -Dapp.activity,
// MainActivity by default) and shows it in a window (ComposeHost "swing") until the window closes. It is also
// the "browser" of Yandex's sign-in: an authorize page the app opens is followed to its redirect, which goes
// back to the activity as a new intent. The pickers and the camera that the app starts are HostPickers' file
// chooser, over the files of HostDocuments. A link typed on its standard input (one a line, as a link in the
// server's letters tapped in a mail app) goes to the activity as a VIEW intent.
// Run by main() (mvn -q test-compile exec:exec@app); its name matches none of surefire's includes.
package ru.alranix.light.testing

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.ComposeHost
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.PlatformContext
import androidx.navigationevent.NavigationEventInput
import java.awt.Frame
import java.awt.event.WindowEvent
import java.net.URL
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import javax.swing.SwingUtilities
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class AppLauncher {
    @Test
    fun run() {
        ComposeHost.mode = "swing"
        ComposeHost.dialogBack = DialogBack::take
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(System.getProperty("app.activity", "ru.alranix.light.MainActivity")) as Class<Activity>
        HostDocuments.register()
        val controller = Robolectric.buildActivity(type).setup()
        val autoCloseMs = System.getProperty("app.autoCloseMs")?.toLongOrNull()?.takeIf { it > 0 }
        val started = System.currentTimeMillis()
        val looper = shadowOf(Looper.getMainLooper())
        var last = System.nanoTime()
        // The fake clock follows wall time, so Handler delays and delay() on the main thread run on time.
        var background = false
        val typedLinks = java.util.concurrent.LinkedBlockingQueue<String>()
        Thread { System.`in`.bufferedReader().forEachLine { typedLinks.add(it.trim()) } }.apply { isDaemon = true }.start()
        // The controller's activity: activity.recreate() (a restore or a wipe) replaces it.
        while (ComposeHost.renderPending() && !controller.get().isFinishing) {
            Thread.sleep(10)
            val now = System.nanoTime()
            looper.idleFor(Duration.ofNanos(now - last))
            last = now
            generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.mapNotNull(::browse)
                .toList().forEach { controller.newIntent(it) }
            generateSequence { typedLinks.poll() }.filter { it.isNotEmpty() }.toList().forEach { controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
            generateSequence { shadowOf(controller.get()).nextStartedActivityForResult }.toList().forEach { answerPicker(controller, it.intent) }
            // A minimised window is the app sent to the background (the home button); restored, it comes back to the front.
            val hidden = ComposeHost.frame?.let { it.extendedState and Frame.ICONIFIED != 0 } == true
            if (hidden != background) { background = hidden; if (hidden) controller.pause().stop() else controller.restart().resume() }
            if (autoCloseMs != null && System.currentTimeMillis() - started > autoCloseMs) {
                SwingUtilities.invokeAndWait { ComposeHost.frame?.let { it.dispatchEvent(WindowEvent(it, WindowEvent.WINDOW_CLOSING)) } }
            }
        }
        looper.idle()
        controller.pause().stop().destroy()
        ComposeHost.close()
    }
}

/** Compose's dialogs and popups take back from the navigation dispatcher that every ImageComposeScene shares. */
@OptIn(InternalComposeUiApi::class)
private object DialogBack : NavigationEventInput() {
    private var open = false
    init { PlatformContext.Empty().architectureComponentsOwner.navigationEventDispatcherOwner.navigationEventDispatcher.addInput(this) }
    override fun onHasEnabledHandlersChanged(hasEnabledHandlers: Boolean) { open = hasEnabledHandlers }
    fun take() = open.also { if (it) dispatchOnBackCompleted() }
}

/** The "browser": an ACTION_VIEW of Yandex's authorize page gives the intent its redirect opens; others give null. */
fun browse(started: Intent): Intent? {
    val page = started.data?.takeIf { started.action == Intent.ACTION_VIEW && it.host == "oauth.yandex.ru" } ?: return null
    val connection = URL(page.toString()).openConnection() as HttpsURLConnection
    connection.instanceFollowRedirects = false
    return try {
        connection.getHeaderField("Location")?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
    } finally {
        connection.disconnect()
    }
}

fun main() {
    val result = JUnitCore.runClasses(AppLauncher::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
