package ru.alranix.light.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Woken by the reminder alarm that OrderNotifications arms; shows what is due and arms the next one. */
class OrderReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION) return
        val pending = goAsync()
        OrderNotifications.run(context, deliver = true) { pending.finish() }
    }

    companion object {
        const val ACTION = "ru.alranix.light.ORDER_REMINDER"
    }
}
