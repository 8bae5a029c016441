/*
 * Checks update metadata from the server and copies the downloaded APK to a file while verifying
 * it. parse turns a JSON response into an AppRelease after checking each field and the link, and
 * rejects releases that need a newer SDK. copyVerified then uses that release's size and sha256 as
 * the expected values for the stream. Any failure in copyVerified, including cancellation, deletes
 * the target file before rethrowing.
 */
package ru.alranix.light.updates

import java.io.File
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.URI
import java.security.MessageDigest
import org.json.JSONObject
import ru.alranix.light.network.SERVER_LINK_HOSTS
import ru.alranix.light.shared.AppRelease

const val UPDATE_ROOT =
    "https://app-updates.example/api/v1/updates/android/"

/**
 * 100 MiB, or 104,857,600 bytes; it caps both the declared size and the bytes actually copied.
 */
const val MAX_APK_BYTES = 100L * 1024 * 1024

/**
 * Two lowercase hex digits per byte, so a 32-byte SHA-256 digest becomes 64 characters, the form
 * the hash pattern expects.
 */
fun digestHex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes)
        .joinToString("") { "%02x".format(it) }

object UpdateValidation {
    /**
     * Only lowercase digits are accepted, so an uppercase hex hash fails validation.
     */
    private val hash = Regex("[a-f0-9]{64}")
    private val apkName =
        Regex("techno-uchet-light-[0-9]+-[A-Za-z0-9._-]+\\.apk")

    // Accepts only a plain https link to an APK directly under the update path on a known server host.
    fun safeUrl(value: String): Boolean = runCatching {
        // A malformed value makes URI throw, and runCatching turns that into false.
        val uri = URI(value)
        uri.scheme == "https" && uri.host in SERVER_LINK_HOSTS &&
            uri.port in listOf(-1, 443) && uri.rawUserInfo == null &&
            uri.rawQuery == null && uri.rawFragment == null &&
            uri.rawPath.startsWith("/api/v1/updates/android/") &&
            apkName.matches(uri.rawPath.substringAfterLast('/')) &&
            uri.rawPath == "/api/v1/updates/android/" + uri.rawPath.substringAfterLast('/')
    }.getOrDefault(false)

    fun parse(json: String, sdk: Int): AppRelease {
        // The limit is 32 KiB of the string encoded as UTF-8.
        require(json.toByteArray().size <= 32 * 1024) { "Слишком большой ответ сервера обновлений" }
        val item = JSONObject(json)
        // The get calls throw JSONException when a key is missing or has the wrong type, so such a
        // response fails here.
        require(item.getInt("formatVersion") == 1 && item.getString("packageName") == "ru.alranix.light") { "Неподходящее обновление" }
        val release = AppRelease(
            item.getLong("versionCode"),
            item.getString("versionName"),
            item.getString("changes"),
            item.getString("releasedAt"),
            item.getInt("minSdk"),
            item.getString("url"),
            item.getLong("size"),
            item.getString("sha256"),
            item.getString("certificateSha256"),
        )
        // The file name must carry the version code: for versionCode 57, a link ending in
        // techno-uchet-light-57-1.2.apk passes, but one ending in techno-uchet-light-5-1.2.apk
        // fails.
        val valid = release.versionCode in 1L..Int.MAX_VALUE &&
            release.versionName.length in 1..80 &&
            release.changes.length in 1..10_000 &&
            release.releasedAt.length in 1..80 && release.minSdk >= 26 &&
            release.size in 1..MAX_APK_BYTES && hash.matches(release.sha256) &&
            hash.matches(release.certificateSha256) && safeUrl(release.url) &&
            release.url.substringAfterLast('/')
                .startsWith("techno-uchet-light-${release.versionCode}-")
        require(valid) { "Некорректные сведения об обновлении" }
        require(release.minSdk <= sdk) {
            "Для новой версии требуется более новая версия Android"
        }
        return release
    }

    fun copyVerified(
        input: InputStream,
        target: File,
        release: AppRelease,
        cancelled: () -> Boolean = { false },
        progress: (Int) -> Unit = {},
    ) = try {
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        var lastProgress = -1
        target.outputStream().use { output ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                if (cancelled()) throw InterruptedIOException("Скачивание отменено")
                val count = input.read(buffer)
                if (count < 0) break
                total += count
                // The check runs before the chunk is written, so a stream longer than release.size
                // fails without writing its extra bytes.
                require(total <= release.size && total <= MAX_APK_BYTES) {
                    "Размер APK не совпадает"
                }
                digest.update(buffer, 0, count)
                output.write(buffer, 0, count)
                // For example, 50 of 200 bytes gives 25. The value is capped at 99, so this method
                // never reports 100.
                val percent = (total * 100 / release.size).toInt().coerceAtMost(99)
                if (percent != lastProgress) {
                    progress(percent)
                    lastProgress = percent
                }
            }
        }
        // This catches a cancellation requested after the final read.
        if (cancelled()) throw InterruptedIOException("Скачивание отменено")
        require(total == release.size) { "APK скачан не полностью" }
        require(digest.digest().joinToString("") { "%02x".format(it) } == release.sha256) {
            "Проверка целостности APK не пройдена"
        }
    } catch (error: Exception) {
        // Deletes the partial or unverified file, then rethrows the same exception.
        target.delete(); throw error
    }
}
