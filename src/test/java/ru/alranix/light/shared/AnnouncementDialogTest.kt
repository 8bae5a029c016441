package ru.alranix.light.shared

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.ComposeHost
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.alranix.light.network.await
import ru.alranix.light.network.signedIn
import ru.alranix.light.testing.AppTestRunner
import ru.alranix.light.testing.host.SupportStandIn

@RunWith(AppTestRunner::class)
class AnnouncementDialogTest {
    /** The centre of the first node whose text starts with [text] in the scene as it now is, or null. */
    @OptIn(ExperimentalComposeUiApi::class) // the scene's semantics, as Compose's own test rules read them
    private fun shown(text: String): Offset? {
        shadowOf(Looper.getMainLooper()).idle()
        ComposeHost.render()
        return ComposeHost.scene!!.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
            .firstOrNull { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.startsWith(text) } }
            ?.boundsInRoot?.center
    }

    private fun waitFor(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < until) Thread.sleep(10)
    }

    @Test
    fun showsTheAnnouncementAndMarksItReadOnConfirm() {
        val api = signedIn(RuntimeEnvironment.getApplication())
        val id = SupportStandIn.announce("Новые цены", "Тариф «Лайт» дорожает.", "2030-07-01T12:00:00Z")
        val services = AppServices(loadAnnouncements = api::loadAnnouncements, markAnnouncementRead = api::markAnnouncementRead)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        ComposeHost.show(activity) { CompositionLocalProvider(LocalAppServices provides services) { AnnouncementDialog(enabled = true) } }

        waitFor { shown("Новые цены действуют с 01.07.2030") != null }
        assertNotNull("not shown", shown("Тариф «Лайт» дорожает."))
        val ok = shown("Понятно")!!
        ComposeHost.click(ok.x, ok.y)
        waitFor { shown("Понятно") == null }
        assertEquals(emptyList<String>(), await(api::loadAnnouncements).getOrThrow().map { it.id }.filter { it == id })
        ComposeHost.close()
        SupportStandIn.withdraw(id)
    }
}
