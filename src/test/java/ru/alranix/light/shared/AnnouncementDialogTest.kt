/*
 * Checks the announcement dialog against a signed-in network client. An announcement is posted
 * through SupportStandIn, and the dialog loads it through AppServices wired to the client's own
 * load and mark-read calls. Confirming it must mark it read on the server side.
 */
package ru.alranix.light.shared

import androidx.compose.runtime.CompositionLocalProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import ru.alranix.light.data.Scene
import ru.alranix.light.network.await
import ru.alranix.light.network.signedIn
import ru.alranix.light.testing.host.SupportStandIn

class AnnouncementDialogTest : Scene() {
    @Test
    fun showsTheAnnouncementAndMarksItReadOnConfirm() {
        val api = signedIn(RuntimeEnvironment.getApplication())
        val id = SupportStandIn.announce("Новые цены", "Тариф «Лайт» дорожает.", "2030-07-01T12:00:00Z")
        val services = AppServices(loadAnnouncements = api::loadAnnouncements, markAnnouncementRead = api::markAnnouncementRead)
        show(services) { AnnouncementDialog(enabled = true) }

        see("Новые цены действуют с 01.07.2030")
        assertTrue("not shown", texts().any { it.startsWith("Тариф «Лайт» дорожает.") })
        click("Понятно")
        idleUntil { find("Понятно") == null }
        // Reloading from the server and keeping only this id proves that the confirm was sent,
        // since an unread announcement would still be listed.
        assertEquals(emptyList<String>(), await(api::loadAnnouncements).getOrThrow().map { it.id }.filter { it == id })
        SupportStandIn.withdraw(id)
    }
}
