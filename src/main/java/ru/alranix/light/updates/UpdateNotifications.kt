/*
 * Checks for a newer app release on a background thread and posts at most one notification per
 * release version. run hands work to a single-thread executor. fetch downloads and parses the
 * latest release, and maybeNotify compares its version code with the installed code, the last
 * notified code in "update_runtime" and the account's deferrals from UpdatePreferences. notify
 * then posts the notification. The notified code is stored only when notify returns true, so a
 * missing permission or disabled notifications leaves the release eligible on the next run.
 */
package ru.alranix.light.updates

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import ru.alranix.light.MainActivity
import ru.alranix.light.R
import ru.alranix.light.notifications.SupportReplies
import ru.alranix.light.shared.AppRelease
import java.io.ByteArrayOutputStream
import java.net.URL
import java.time.LocalTime
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection

internal object UpdateNotifications {
    private const val CHANNEL = "app_updates_v1"
    private const val SILENT = "app_updates_silent_v1"
    /**
     * Because there is one thread, jobs submitted through run execute one at a time and never
     * overlap their read and write of notified_version.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * The release must exceed all three codes. For example, release 12, installed 11, notified 0
     * and deferred 12 gives false, because a deferral at 12 covers it.
     */
    internal fun shouldNotify(releaseCode: Long, installedCode: Long, notifiedCode: Long, deferredCode: Long) =
        releaseCode > installedCode && releaseCode > notifiedCode && releaseCode > deferredCode

    internal fun run(context: Context, account: String, stopped: () -> Boolean, done: (Boolean) -> Unit) {
        val app = context.applicationContext
        executor.execute {
            // Any exception from fetch becomes null, including network errors, a non-200 status
            // and parse failures, so nothing is posted. stopped is checked after the download, so
            // a stop during fetch suppresses the notification.
            val release = runCatching { fetch() }.getOrNull()
            if (release != null && !stopped()) maybeNotify(app, account, release)
            done(false)
        }
    }

    internal fun fetch(
        openConnection: (String) -> HttpsURLConnection = { URL(it).openConnection() as HttpsURLConnection },
    ): AppRelease? {
        val connection = openConnection("https://updates.example/api/v1/updates/android/latest")
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            // With redirects off, a 3xx response reaches the 200 check below and throws.
            connection.instanceFollowRedirects = false
            // This asks for an uncompressed body, so the byte cap below counts the payload as
            // sent.
            connection.setRequestProperty("Accept-Encoding", "identity")
            val code = connection.responseCode
            // A 404 returns null instead of throwing.
            if (code == 404) return null
            require(connection.responseCode == 200) { "Сервер обновлений временно недоступен" }
            val body = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            // Reads at most 32 KiB plus one byte of the response body.
            connection.inputStream.use {
                while (body.size() <= 32_768) {
                    // The request size shrinks so that the total never passes 32769 bytes. At
                    // 30720 bytes read, it asks for min(4096, 2049) = 2049.
                    val length = it.read(buffer, 0, minOf(buffer.size, 32_769 - body.size()))
                    if (length < 0) break
                    body.write(buffer, 0, length)
                }
            }
            return UpdateValidation.parse(body.toByteArray().toString(Charsets.UTF_8), Build.VERSION.SDK_INT)
        } finally {
            // This runs on every return and every throw, including the 404 path.
            connection.disconnect()
        }
    }

    internal fun maybeNotify(context: Context, account: String, release: AppRelease) {
        val runtime = context.getSharedPreferences("update_runtime", Context.MODE_PRIVATE)
        val dismissals = UpdatePreferences(context)
        // Whichever of the account's "later" choices, login or banner, is higher defers the
        // notification.
        val deferred = maxOf(dismissals.loginVersion(account), dismissals.bannerVersion(account))
        if (!shouldNotify(release.versionCode, installedCode(context), runtime.getLong("notified_version", 0), deferred)) return
        if (notify(context, account, release)) runtime.edit { putLong("notified_version", release.versionCode) }
    }

    private fun installedCode(context: Context): Long {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists only from API 28. Older devices fall back to the int versionCode.
        return if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    }

    private fun notify(context: Context, account: String, release: AppRelease): Boolean {
        // From API 33, notifications need the runtime permission. Without it this returns false,
        // so nothing is recorded.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return false
        val manager = context.getSystemService(NotificationManager::class.java)!!
        if (!manager.areNotificationsEnabled()) return false
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Новые версии приложения", NotificationManager.IMPORTANCE_DEFAULT))
        manager.createNotificationChannel(NotificationChannel(SILENT, "Новые версии приложения без звука", NotificationManager.IMPORTANCE_DEFAULT).apply {
            setSound(null, null)
            enableVibration(false)
        })
        val settings = context.getSharedPreferences("order_notification_policy", Context.MODE_PRIVATE)
        // Quiet hours come from the order notification settings, which default to enabled from
        // 22:00 to 08:00. When quiet, the silent channel is used and the notification is also
        // marked silent.
        val silent = SupportReplies.quiet(
            settings.getBoolean("quietEnabled", true),
            settings.getString("quietStart", "22:00").orEmpty(),
            settings.getString("quietEnd", "08:00").orEmpty(),
            LocalTime.now(),
        )
        val intent = PendingIntent.getActivity(context, 80230, Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The tag is the account and the id is derived from the version. Reposting the same
        // release for the same account replaces its notification, while other accounts get
        // separate ones.
        manager.notify(
            account,
            "app-update:${release.versionCode}".hashCode(),
            NotificationCompat.Builder(context, if (silent) SILENT else CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Новая версия Техно.Лайт")
                .setContentText("Доступна версия ${release.versionName}. Нажмите, чтобы обновить")
                .setContentIntent(intent)
                .setAutoCancel(true)
                .setSilent(silent)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .build(),
        )
        return true
    }
}
