/*
 * Tests the reminder broadcast handled by OrderReminderReceiver. Each test signs in a new account
 * and opens the store on that account's database file. It adds an order due one hour from now,
 * then sends the broadcast and waits for notifications. The quiet window runs from an hour before
 * now to an hour after. A reminder posted inside it goes to the silent channel, and one posted
 * with quiet hours off goes to the sound channel. The second test also corrupts the stored quiet
 * start and checks that a later reminder is still posted.
 */
package ru.alranix.light.notifications

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.alranix.light.data.StoreFixture
import ru.alranix.light.db.LightDatabase
import ru.alranix.light.network.ServerAuthApi
import ru.alranix.light.network.signedIn
import ru.alranix.light.shared.OrderNotificationSettings
import ru.alranix.light.shared.WorkOrderDraft
import ru.alranix.light.shared.WorkOrderItemDraft
import ru.alranix.light.testing.AppTestRunner

@RunWith(AppTestRunner::class)
class OrderRemindersTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Taken once per test instance, so the due time, the quiet bounds and the expected text all
     * agree.
     */
    private val now = LocalDateTime.now()
    private fun time(hours: Long) = now.plusHours(hours).format(DateTimeFormatter.ofPattern("HH:mm"))
    /**
     * Only order reminders are on, and the quiet window spans the current time.
     */
    private val settings = OrderNotificationSettings(enabled = true, summaryEnabled = false, backupReminderEnabled = false,
        backupFailureEnabled = false, quietStart = time(-1), quietEnd = time(1))
    private lateinit var f: StoreFixture

    /** A signed-in account whose database holds an order due in an hour, for Дента. */
    private fun accountWithDueOrder() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signedIn(app)
        // The store writes into the same per-account database file the receiver will read.
        // activeAccountId is set by signedIn just above.
        f = StoreFixture(LightDatabase.accountDatabaseName(ServerAuthApi(app).activeAccountId()!!))
        val due = now.plusHours(1)
        // Due date and due time are both an hour ahead. As the account's first order it gets
        // number 1, which the expected title relies on.
        f.await { f.store.createWorkOrder(f.client("Дента"), WorkOrderDraft(null, "Иванов", "В работе", due.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")),
            "", "", false, "", "single", "", listOf(WorkOrderItemDraft(null, "Коронка", 1, 1500)), emptyList(), dueTime = time(1)), it) }
    }

    @After
    fun close() = f.close()

    /** The alarm's broadcast; returns the notifications posted once the run has posted [count]. */
    private fun alarm(count: Int): List<Notification> {
        // setPackage makes the broadcast explicit to this app.
        app.sendBroadcast(Intent(OrderReminderReceiver.ACTION).setPackage(app.packageName))
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Up to 500 rounds of 10 ms. If fewer than count notifications were posted, it returns
        // what there is and lets the assertion report the mismatch.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (manager.allNotifications.size >= count) return manager.allNotifications
            Thread.sleep(10)
        }
        return manager.allNotifications
    }

    @Test
    fun dueOrderIsNotifiedByTheReminderAlarm() {
        accountWithDueOrder()
        // Quiet hours are off, so the reminder goes to the sound channel.
        f.await { f.store.saveOrderNotificationSettings(settings.copy(quietEnabled = false), it) }
        val posted = alarm(1).single()
        // The title joins the order number, the client and the patient.
        assertEquals("Наряд №1 Дента Иванов", shadowOf(posted).contentTitle)
        assertEquals("Сдача ${now.plusHours(1).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))} в ${time(1)}", shadowOf(posted).contentText)
        assertEquals("orders_sound_v1", posted.channelId)
    }

    @Test
    fun quietHoursSilenceTheReminderAndAMalformedQuietTimeDoesNotStopTheRun() {
        accountWithDueOrder()
        // Quiet hours are on and now falls inside the window, so the reminder is silent.
        f.await { f.store.saveOrderNotificationSettings(settings, it) }
        assertEquals("orders_silent_v1", alarm(1).single().channelId)
        // A new reminder time (a new event), with a quiet-hours bound that no time field gives, as an older copy may hold.
        f.await { f.store.saveOrderNotificationSettings(settings.copy(reminderHours = 23), it) }
        // Edits the stored settings text directly, bypassing the store, to replace the valid quiet
        // start with an impossible time.
        f.helper.writableDatabase.execSQL("UPDATE app_meta SET value=replace(value, ?, '\"quietStart\":\"25:99\"') WHERE key='order_notifications'",
            arrayOf("\"quietStart\":\"${time(-1)}\""))
        // The first silent notification is still there, and the new reminder is posted on the
        // sound channel despite the unreadable quiet bound.
        assertEquals(listOf("orders_silent_v1", "orders_sound_v1"), alarm(2).map { it.channelId }.sorted())
    }
}
