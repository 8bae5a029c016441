/*
 * Schedules and posts reminder notifications for work orders and backups for the active account.
 * run hands the work to one background thread, which holds LocalDataLock.monitor while schedule
 * runs. schedule opens the account database and copies its notification settings into shared
 * preferences. It then plans order and backup events, posts those that are due when deliver is
 * true, and records each posted key in order_notification_sent so it is not shown again. Each pass
 * cancels the previous alarm and sets one new alarm, through OrderReminderReceiver, for the next
 * pending event.
 */
package ru.alranix.light.notifications

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.Executors
import kotlin.math.max
import ru.alranix.light.MainActivity
import ru.alranix.light.R
import ru.alranix.light.backup.BackupPreferences
import ru.alranix.light.data.LocalDataLock
import ru.alranix.light.data.OrderExtrasRepository
import ru.alranix.light.db.LightDatabase
import ru.alranix.light.network.ServerAuthApi
import ru.alranix.light.shared.isOrderDone
import ru.alranix.light.sql.shared

object OrderNotifications {
    private const val SOUND = "orders_sound_v1"
    private const val SILENT = "orders_silent_v1"
    private const val BACKUP_SOUND = "backups_sound_v1"
    private const val BACKUP_SILENT = "backups_silent_v1"
    /**
     * One worker thread runs passes in submission order, so two schedule passes never overlap.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * With deliver false, due stays empty, so this pass only updates the preferences, stale backup
     * notifications and the next alarm.
     */
    fun refresh(context: Context) = run(context, false)

    /**
     * finished runs in finally on the worker thread, even when schedule throws; any exception is
     * logged and not rethrown to the caller.
     */
    fun run(context: Context, deliver: Boolean, finished: () -> Unit = {}) {
        val app = context.applicationContext
        executor.execute {
            try {
                synchronized(LocalDataLock.monitor) { schedule(app, deliver) }
            } catch (error: Exception) {
                Log.e("OrderNotifications", "Cannot update reminders", error)
            } finally {
                finished()
            }
        }
    }

    private fun schedule(context: Context, deliver: Boolean) {
        val alarms = context.getSystemService(AlarmManager::class.java)!!
        val trigger = Intent(context, OrderReminderReceiver::class.java).setAction(OrderReminderReceiver.ACTION)
        // The fixed request code and the same intent make this match the alarm set by the previous
        // pass, so cancel removes it and a later set replaces it.
        val pending = PendingIntent.getBroadcast(context, 80223, trigger, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        alarms.cancel(pending)
        val accountId = ServerAuthApi(context).activeAccountId()
        val policy = context.getSharedPreferences("order_notification_policy", Context.MODE_PRIVATE)
        // The alarm is already cancelled at this point, so with no account nothing stays scheduled
        // and the policy reads as disabled.
        if (accountId == null) { policy.edit { putBoolean("enabled", false) }; return }
        val databaseFile = context.getDatabasePath(LightDatabase.accountDatabaseName(accountId))
        // Returns before LightDatabase is constructed when the account has no database file yet.
        if (!databaseFile.exists()) {
            policy.edit { putBoolean("enabled", false) }
            return
        }
        val openedDatabase = LightDatabase(context, databaseFile.name)
        try {
        val database = openedDatabase.writableDatabase
        val settings = OrderExtrasRepository(database.shared()).settings()
        // The settings are copied on every pass, even when notifications are disabled, because the
        // enabled check comes later.
        policy.edit {
            putBoolean("enabled", settings.enabled)
            putBoolean("quietEnabled", settings.quietEnabled)
            putString("quietStart", settings.quietStart)
            putString("quietEnd", settings.quietEnd)
        }
        val zone = ZoneId.systemDefault()
        // True when either work_orders or clients has at least one row; reminderStatus receives
        // it.
        val hasData = database.rawQuery("SELECT EXISTS(SELECT 1 FROM work_orders) OR EXISTS(SELECT 1 FROM clients)", null).use {
            it.moveToFirst() && it.getInt(0) == 1
        }
        val backupEvents = BackupReminderPlanner.plan(
            BackupPreferences(context).reminderStatus(accountId, hasData),
            settings,
            zone
        )
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // These run before the enabled and permission checks, so a shown backup notification is
        // removed even when reminders are off.
        if (backupEvents.none { it.key.startsWith("backup-missing") }) manager.cancel(accountId, BackupReminderPlanner.MISSING_ID)
        if (backupEvents.none { it.key.startsWith("backup-failed") }) manager.cancel(accountId, BackupReminderPlanner.FAILED_ID)
        // Returning here, or on the two checks below, leaves no alarm set, because it was
        // cancelled at the start.
        if (!settings.enabled) return
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        if (!manager.areNotificationsEnabled()) return
        // All four channels use default importance, and the silent ones drop sound and vibration.
        // Quiet hours choose a silent channel and also call setSilent.
        manager.createNotificationChannel(NotificationChannel(SOUND, "Сдачи и примерки", NotificationManager.IMPORTANCE_DEFAULT))
        manager.createNotificationChannel(NotificationChannel(SILENT, "Сдачи и примерки без звука", NotificationManager.IMPORTANCE_DEFAULT).apply { setSound(null, null); enableVibration(false) })
        manager.createNotificationChannel(NotificationChannel(BACKUP_SOUND, "Резервные копии", NotificationManager.IMPORTANCE_DEFAULT))
        manager.createNotificationChannel(
            NotificationChannel(BACKUP_SILENT, "Резервные копии без звука", NotificationManager.IMPORTANCE_DEFAULT)
                .apply { setSound(null, null); enableVibration(false) }
        )
        val orders = database.rawQuery(
            "SELECT w.id,w.number,w.due_at_utc,w.due_time,w.fitting_planned,w.fitting_date,w.fitting_time,w.status,c.name,w.patient_name " +
                "FROM work_orders w LEFT JOIN clients c ON c.id=w.client_id",
            null
        ).use { cursor ->
            buildList {
                // Done orders are skipped using the status at column 7; a null due date or client
                // or patient name becomes an empty string.
                while (cursor.moveToNext()) if (!isOrderDone(cursor.getString(7))) {
                    add(ScheduledOrder(cursor.getLong(0), cursor.getString(1), cursor.getString(2).orEmpty(), cursor.getString(3), cursor.getInt(4) != 0, cursor.getString(5), cursor.getString(6), cursor.getString(8).orEmpty(), cursor.getString(9).orEmpty()))
                }
            }
        }
        val now = Instant.now()
        val local = now.atZone(zone)
        val sent = database.rawQuery("SELECT event_key FROM order_notification_sent", null).use { cursor ->
            buildSet { while (cursor.moveToNext()) add(cursor.getString(0)) }
        }
        val orderEvents = OrderReminderPlanner.plan(orders, settings, now, zone)
        val events = (orderEvents + backupEvents).sortedBy { it.at }.filter { it.key !in sent }
        // An event is due when at <= now < expires. For example, with at=1000 and expires=5000, it
        // is due at now=3000 but not at now=5000.
        val due = if (deliver) events.filter { it.at <= now.toEpochMilli() && it.expires > now.toEpochMilli() } else emptyList()
        // The logo is decoded only when something will be posted, at one eighth of its width and
        // height.
        val icon = if (due.isEmpty()) null else BitmapFactory.decodeResource(
            context.resources,
            R.drawable.app_logo_bitmap,
            BitmapFactory.Options().apply { inSampleSize = 8 }
        )
        due.forEach { event ->
            // Stop delivering if the user switched accounts meanwhile
            if (ServerAuthApi(context).activeAccountId() != accountId) return
            // local was taken once at the start of the pass, so every event in the loop gets the
            // same quiet decision.
            val quietNow = OrderReminderPlanner.quiet(settings, local.toLocalTime())
            val backupEvent = BackupReminderPlanner.isBackupKey(event.key)
            val intent = Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            if (backupEvent) intent.putExtra("ru.alranix.light.OPEN_BACKUP", true)
            // Order and backup taps use separate request codes; with FLAG_UPDATE_CURRENT, all
            // order notifications share one PendingIntent.
            val open = PendingIntent.getActivity(
                context,
                if (backupEvent) 80225 else 80224,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val notificationId = if (backupEvent) {
                BackupReminderPlanner.notificationId(event.key)
            } else {
                // When an event key is posted again, it gets the same id under the same account
                // tag, so the new notification replaces the old one.
                event.key.hashCode()
            }
            val channel = when {
                backupEvent && quietNow -> BACKUP_SILENT
                backupEvent -> BACKUP_SOUND
                quietNow -> SILENT
                else -> SOUND
            }
            manager.notify(
                accountId,
                notificationId,
                NotificationCompat.Builder(context, channel)
                    .setSmallIcon(R.drawable.ic_notification).setLargeIcon(icon).setContentTitle(event.title)
                    .setContentText(event.text).setStyle(NotificationCompat.BigTextStyle().bigText(event.expandedText))
                    .setContentIntent(open).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setSilent(quietNow).build()
            )
            // Marked right after posting, so a later pass filters this key out; OR IGNORE keeps
            // the first sent_at.
            database.execSQL("INSERT OR IGNORE INTO order_notification_sent(event_key,sent_at) VALUES(?,?)", arrayOf<Any>(event.key, now.toEpochMilli()))
        }
        // Forget sent markers older than 90 days
        database.execSQL("DELETE FROM order_notification_sent WHERE sent_at<?", arrayOf<Any>(now.minusSeconds(90L * 24 * 60 * 60).toEpochMilli()))
        // The alarm goes to the earliest remaining event that has not expired, and never sooner
        // than one second from now. For example, an overdue event that was not delivered gives an
        // alarm at now+1000. If no event remains, no alarm is set.
        val next = events.filterNot { it in due || it.expires <= now.toEpochMilli() }
            .minOfOrNull { max(it.at, now.toEpochMilli() + 1_000) } ?: return
        try {
            // An exact alarm is used where allowed. On API 31 and later without that permission,
            // or when a SecurityException is thrown, an inexact alarm is set instead.
            if (Build.VERSION.SDK_INT >= 31 && !alarms.canScheduleExactAlarms()) alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pending)
            else alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pending)
        } catch (e: SecurityException) {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pending)
        }
        } finally {
            // Runs on every path after opening, including the early returns and the non-local
            // return in the loop.
            openedDatabase.close()
        }
    }
}
