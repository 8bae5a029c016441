/*
 * Polls support replies for the active account through a periodic JobScheduler job, then polls
 * announcements, then passes control to UpdateNotifications.run in the same run. All polling work
 * and every network callback run on one single-thread executor. Each account has its own reply
 * cursor, its own seen reply IDs and its own seen announcement IDs, all kept in the
 * "support_replies" preferences. Each exit from the chain either calls done itself or hands it on
 * to the next stage.
 */
package ru.alranix.light.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import java.time.LocalTime
import java.util.concurrent.Executors
import ru.alranix.light.AccountDeletion
import ru.alranix.light.MainActivity
import ru.alranix.light.R
import ru.alranix.light.network.AccountServicesApi
import ru.alranix.light.network.ServerAuthApi
import ru.alranix.light.network.SupportReplyNotice
import ru.alranix.light.shared.Announcement
import ru.alranix.light.updates.UpdateNotifications

/**
 * Periodically polls support replies and announcements for the active account and posts
 * notifications for new ones.
 */
object SupportReplies {
    /**
     * The same ID is used to schedule, to look up the pending job and to cancel it, so it must not
     * clash with other JobScheduler jobs in the app.
     */
    private const val JOB_ID = 80227
    /**
     * 15 minutes (900000 ms), the shortest periodic interval JobScheduler accepts; the flex window
     * PERIOD / 3 is 5 minutes.
     */
    private const val PERIOD = 15 * 60 * 1000L
    private const val CHANNEL = "support_replies_v1"
    private const val ANNOUNCEMENTS = "announcements_v1"
    /**
     * Used instead of CHANNEL during quiet hours; it is created with no sound and no vibration.
     */
    private const val SILENT = "support_replies_silent_v1"
    /**
     * Caps each stored ID list so the comma-joined preference string stays bounded; takeLast drops
     * the oldest IDs first.
     */
    private const val SEEN_LIMIT = 100
    /**
     * A single worker makes polls and their callbacks run one after another, so preference
     * read-modify-write sequences never overlap.
     */
    private val executor = Executors.newSingleThreadExecutor()

    fun schedule(context: Context) {
        val app = context.applicationContext
        val scheduler = app.getSystemService(JobScheduler::class.java)!!
        // Without an active account nothing is polled, so any scheduled job is removed.
        if (ServerAuthApi(app).activeAccountId() == null) {
            scheduler.cancel(JOB_ID)
            return
        }
        // Keep an already pending periodic job instead of rescheduling it.
        if (scheduler.getPendingJob(JOB_ID) != null) return
        // Any exception thrown while scheduling is discarded, so the caller never learns whether
        // scheduling failed.
        runCatching {
            val job = ComponentName(app, SupportReplyJob::class.java)
            scheduler.schedule(
                JobInfo.Builder(JOB_ID, job)
                    .setPersisted(true)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(PERIOD, PERIOD / 3)
                    .build(),
            )
        }
    }

    /**
     * Drops replies whose ID is already seen, then keeps the first of any duplicate IDs. For
     * example, IDs [a, b, b, c] with seen [a] give [b, c].
     */
    internal fun fresh(replies: List<SupportReplyNotice>, seen: List<String>): List<SupportReplyNotice> =
        replies.filterNot { it.id in seen }.distinctBy { it.id }

    /**
     * Appends the shown IDs, removes repeats and keeps only the newest SEEN_LIMIT entries; with
     * 100 stored and 3 new, the 3 oldest are dropped.
     */
    internal fun remember(seen: List<String>, shown: List<SupportReplyNotice>): List<String> =
        (seen + shown.map { it.id }).distinct().takeLast(SEEN_LIMIT)

    /**
     * Equal times or an unparsable time give false. With 22:00–08:00, the window wraps past
     * midnight: 23:30 and 07:59 are quiet, 08:00 is not.
     */
    internal fun quiet(enabled: Boolean, start: String, end: String, time: LocalTime): Boolean = enabled && runCatching {
        val from = LocalTime.parse(start); val until = LocalTime.parse(end)
        if (from < until) time >= from && time < until else from > until && (time >= from || time < until)
    }.getOrDefault(false)

    /**
     * Runs the poll on a background executor; [done] reports completion and whether the job
     * should be retried.
     */
    internal fun run(context: Context, stopped: () -> Boolean, done: (Boolean) -> Unit) {
        val app = context.applicationContext
        val auth = ServerAuthApi(app)
        executor.execute {
            val account = auth.activeAccountId()
            // A missing or deleted account stops the periodic job for good, and done(false) asks
            // for no retry.
            if (account == null || AccountDeletion.isDeleted(app, account)) {
                app.getSystemService(JobScheduler::class.java)!!.cancel(JOB_ID)
                done(false); return@execute
            }
            val preferences = app.getSharedPreferences("support_replies", Context.MODE_PRIVATE)
            val cursorKey = "cursor:$account"
            // A null cursor means first poll for this account; its replies only set a baseline and
            // are never notified (see notices below).
            val previousCursor = preferences.getString(cursorKey, null)
            AccountServicesApi(app, auth).supportUpdates(previousCursor) { result ->
                executor.execute {
                    // If the job was stopped or the account changed while the request ran, the
                    // result is dropped and neither the cursor nor the seen list is saved.
                    if (stopped() || auth.activeAccountId() != account) { done(false); return@execute }
                    // A failed request asks JobScheduler to retry and skips announcements and
                    // update checks; the stored cursor stays as it was.
                    val update = result.getOrElse { done(true); return@execute }
                    val seenKey = "seen:$account"
                    // An empty stored string splits into one blank entry, which the filter
                    // removes.
                    val seen = preferences.getString(seenKey, "").orEmpty().split(",").filter(String::isNotBlank)
                    val notices = if (previousCursor == null) emptyList() else fresh(update.replies, seen)
                    if (notices.isNotEmpty()) notify(app, account, notices)
                    // Replies are stored as seen even when notify returns early because permission
                    // is missing or notifications are off.
                    preferences.edit {
                        putString(cursorKey, update.cursor)
                        putString(seenKey, remember(seen, notices).joinToString(","))
                    }
                    announcements(app, auth, account, stopped, done)
                }
            }
        }
    }

    private fun announcements(
        app: Context,
        auth: ServerAuthApi,
        account: String,
        stopped: () -> Boolean,
        done: (Boolean) -> Unit,
    ) {
        // Announcements are polled in the same job, followed by the update checks.
        AccountServicesApi(app, auth).loadAnnouncements { result ->
            executor.execute {
                val items = result.getOrNull()
                // A failed announcement load ends the run without a retry, unlike a failed reply
                // poll.
                if (stopped() || items == null || auth.activeAccountId() != account) {
                    done(false); return@execute
                }
                val preferences = app.getSharedPreferences("support_replies", Context.MODE_PRIVATE)
                val key = "announcements:$account"
                val seen = preferences.getString(key, "").orEmpty().split(",").filter(String::isNotBlank)
                // Announcements have no baseline step, so on an account's first successful load
                // every returned item is notified.
                val fresh = items.filterNot { it.id in seen }
                fresh.forEach { notifyAnnouncement(app, account, it) }
                preferences.edit { putString(key, (seen + fresh.map { it.id }).distinct().takeLast(SEEN_LIMIT).joinToString(",")) }
                // done is handed on, so the update checks decide how this job run finishes.
                UpdateNotifications.run(app, account, stopped, done)
            }
        }
    }

    private fun notifyAnnouncement(context: Context, account: String, item: Announcement) {
        // From API 33, posting needs the POST_NOTIFICATIONS runtime permission.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        val manager = context.getSystemService(NotificationManager::class.java)!!
        if (!manager.areNotificationsEnabled()) return
        manager.createNotificationChannel(NotificationChannel(ANNOUNCEMENTS, "Изменение тарифов", NotificationManager.IMPORTANCE_DEFAULT))
        val open = PendingIntent.getActivity(
            context,
            80229,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Tagging with the account and an ID derived from the announcement means a repeated
        // announcement replaces its earlier notification instead of adding one.
        manager.notify(
            account,
            "announcement:${item.id}".hashCode(),
            NotificationCompat.Builder(context, ANNOUNCEMENTS)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(item.title)
                .setContentText("Новые цены с ${item.effectiveAt}. Откройте приложение, чтобы прочитать")
                .setContentIntent(open)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .build(),
        )
    }

    private fun notify(context: Context, account: String, replies: List<SupportReplyNotice>) {
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        val manager = context.getSystemService(NotificationManager::class.java)!!
        if (!manager.areNotificationsEnabled()) return
        // Recreating an existing channel ID does not reset user settings, so both channels are
        // created on every call.
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Ответы техподдержки", NotificationManager.IMPORTANCE_DEFAULT))
        manager.createNotificationChannel(
            NotificationChannel(SILENT, "Ответы техподдержки без звука", NotificationManager.IMPORTANCE_DEFAULT).apply {
                setSound(null, null); enableVibration(false)
            },
        )
        // Quiet hours follow the order notification policy.
        val policy = context.getSharedPreferences("order_notification_policy", Context.MODE_PRIVATE)
        // With no stored policy, quiet hours are on and run from 22:00 to 08:00.
        val quiet = quiet(
            policy.getBoolean("quietEnabled", true),
            policy.getString("quietStart", "22:00").orEmpty(),
            policy.getString("quietEnd", "08:00").orEmpty(),
            LocalTime.now(),
        )
        val open = PendingIntent.getActivity(
            context,
            80228,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // One notification per ticket: replies for tickets [t1, t1, t2] post two notifications,
        // and a later reply to t1 replaces t1's earlier one. The shown number comes from the first
        // reply in each group.
        replies.groupBy { it.ticketId }.forEach { (ticketId, changed) ->
            val number = changed.first().number
            manager.notify(
                account,
                "support:$ticketId".hashCode(),
                NotificationCompat.Builder(context, if (quiet) SILENT else CHANNEL)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("Ответ техподдержки")
                    .setContentText(
                        if (number.isBlank()) "Откройте «Ещё → Техподдержка», чтобы прочитать" else "Обращение №$number · откройте «Ещё → Техподдержка»",
                    )
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .setSilent(quiet)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .build(),
            )
        }
    }
}
