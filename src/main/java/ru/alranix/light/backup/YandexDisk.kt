package ru.alranix.light.backup

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.edit
import java.io.File
import java.io.FileNotFoundException
import java.net.URL
import java.security.SecureRandom
import java.util.Base64
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import ru.alranix.light.R
import ru.alranix.light.security.EncryptedPreferences

/**
 * Личный Яндекс Диск аккаунта: копии лежат в корне папки приложения, фото — в её папке "photos".
 * The token of each account is kept encrypted under the account id in "yandex_disk"; the sign-in
 * in progress (owner, state, PKCE verifier, start time) is kept there under [PENDING] until a
 * callback passes [YandexOAuth.validate].
 */
class YandexDisk(context: Context) {
    private val context = context.applicationContext
    private val client = this.context.getString(R.string.yandex_oauth_client_id)
    private val tokens = EncryptedPreferences(this.context, PREFERENCES)
    private val pending = this.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun configured(): Boolean = client.isNotBlank()

    fun linked(account: String): Boolean = tokens.getString(account) != null

    /** Opens Yandex sign-in in the browser; the answer comes back through [accept]. */
    fun begin(account: String) {
        require(configured()) { "Яндекс Диск не настроен" }
        val state = random()
        val verifier = random()
        pending.edit(commit = true) {
            putString(
                PENDING,
                JSONObject().put("owner", account).put("state", state).put("verifier", verifier)
                    .put("at", System.currentTimeMillis()).toString(),
            )
        }
        context.startActivity(
            Intent(Intent.ACTION_VIEW, YandexOAuth.authorize(client, state, verifier))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    fun isCallback(uri: Uri): Boolean = YandexOAuth.callback(uri)

    /** Checks the callback against the sign-in begun, then trades its code for the token. */
    fun accept(uri: Uri, account: String) {
        val started = pending.getString(PENDING, null)?.let(::JSONObject)
            ?: throw IllegalArgumentException("Начните подключение Яндекс Диска заново")
        YandexOAuth.validate(
            uri, account, started.getString("owner"), started.getString("state"),
            started.getLong("at"), System.currentTimeMillis(),
        )
        // A callback that passed is used once.
        pending.edit(commit = true) { remove(PENDING) }
        // A refusal in the browser comes back with error= instead of code=.
        val code = uri.getQueryParameter("code")
            ?: throw IllegalStateException("Доступ к Яндекс Диску не разрешён")
        val answer = request(
            "POST", "https://oauth.yandex.ru/token", null,
            YandexOAuth.exchange(client, code, started.getString("verifier")),
            failure = "Не удалось подключить Яндекс Диск",
        )
        tokens.putAll(mapOf(account to requireNotNull(answer).getString("access_token")), durable = true)
    }

    fun disconnect(account: String) {
        tokens.remove(account)
    }

    fun upload(account: String, file: File) {
        put(account, "$ROOT${file.name}", file)
    }

    /** Names of the copies in the app folder, newest first. */
    fun list(account: String): List<String> =
        names(account, ROOT).filter { it.endsWith(".tucb") }.sortedDescending()

    /** Downloads a copy into a temporary "download-*.tucb" file of the cache. */
    fun download(account: String, name: String): File {
        val file = File.createTempFile("download-", ".tucb", context.cacheDir)
        try {
            get(account, "$ROOT$name", file)
        } catch (error: Exception) {
            file.delete()
            throw error
        }
        return file
    }

    /** Moves the copies beyond the newest [keep] to the Disk's trash. */
    fun prune(account: String, keep: Int) {
        BackupRetention.excess(list(account), keep).forEach { name ->
            api(account, "DELETE", "", "path" to "$ROOT$name")
        }
    }

    fun photoIds(account: String): Set<String> =
        names(account, PHOTOS).mapNotNull { PhotoTarget.NAME.matchEntire(it)?.groupValues?.get(1) }.toSet()

    fun uploadPhoto(account: String, id: String, file: File) {
        val path = "$PHOTOS/${PhotoTarget.name(id)}"
        // The folder is created when missing; 409 means it is already there.
        api(account, "PUT", "", "path" to PHOTOS, missing = 409)
        put(account, path, file)
    }

    fun downloadPhoto(account: String, id: String, into: File) {
        get(account, "$PHOTOS/${PhotoTarget.name(id)}", into)
    }

    fun deletePhoto(account: String, id: String) {
        api(account, "DELETE", "", "path" to "$PHOTOS/${PhotoTarget.name(id)}")
    }

    /** File names in [folder]; a missing folder has none. Folders are left out. */
    private fun names(account: String, folder: String): List<String> = buildList {
        var offset = 0
        while (true) {
            val items = api(
                account, "GET", "", "path" to folder, "limit" to "$PAGE", "offset" to "$offset",
                "fields" to "_embedded.items.name,_embedded.items.type",
            )?.optJSONObject("_embedded")?.optJSONArray("items") ?: break
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                if (item.optString("type") == "file") add(item.getString("name"))
            }
            if (items.length() < PAGE) break
            offset += PAGE
        }
    }

    private fun put(account: String, path: String, file: File) {
        val link = requireNotNull(api(account, "GET", "/upload", "path" to path, "overwrite" to "true"))
        val connection = open(link.getString("href"), link.optString("method", "PUT"), null)
        try {
            connection.doOutput = true
            connection.setFixedLengthStreamingMode(file.length())
            file.inputStream().use { input -> connection.outputStream.use { input.copyTo(it) } }
            if (connection.responseCode !in 200..299) fail(connection, "Не удалось загрузить файл на Яндекс Диск")
        } finally {
            connection.disconnect()
        }
    }

    private fun get(account: String, path: String, into: File) {
        val link = api(account, "GET", "/download", "path" to path)
            ?: throw FileNotFoundException("Файла нет на Яндекс Диске")
        // The file is fetched with the same token as the link.
        val connection = open(link.getString("href"), "GET", token(account))
        try {
            if (connection.responseCode !in 200..299) fail(connection, "Не удалось скачать файл с Яндекс Диска")
            connection.inputStream.use { input -> into.outputStream().use { input.copyTo(it) } }
        } finally {
            connection.disconnect()
        }
    }

    private fun token(account: String): String =
        tokens.getString(account) ?: throw IllegalStateException("Подключите личный Яндекс Диск")

    /** A Disk REST call on resources[route] for the token of [account]; [missing] (404 unless told) gives null. */
    private fun api(
        account: String,
        method: String,
        route: String,
        vararg query: Pair<String, String>,
        missing: Int = 404,
    ): JSONObject? {
        val url = Uri.parse("https://cloud-api.yandex.net/v1/disk/resources$route").buildUpon()
            .apply { query.forEach { (key, value) -> appendQueryParameter(key, value) } }
            .build().toString()
        return request(method, url, token(account), null, "Яндекс Диск не выполнил запрос", missing)
    }

    /** A JSON request; 2xx gives the answer (an empty one for no body), [missing] gives null, the rest throws. */
    private fun request(
        method: String,
        url: String,
        token: String?,
        form: String?,
        failure: String,
        missing: Int = 404,
    ): JSONObject? {
        val connection = open(url, method, token)
        try {
            connection.setRequestProperty("Accept", "application/json")
            if (form != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                connection.outputStream.use { it.write(form.toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            if (code == missing) return null
            if (code !in 200..299) fail(connection, failure)
            val text = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            connection.disconnect()
        }
    }

    private fun open(url: String, method: String, token: String?): HttpsURLConnection =
        (URL(url).openConnection() as HttpsURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 60_000
            token?.let { setRequestProperty("Authorization", "OAuth $it") }
        }

    /** Throws with the Disk's own message when it gave one; a refused token asks to reconnect. */
    private fun fail(connection: HttpsURLConnection, failure: String): Nothing {
        val code = connection.responseCode
        if (code == 401) throw IllegalStateException("Подключите Яндекс Диск заново")
        val message = runCatching {
            JSONObject(connection.errorStream.bufferedReader(Charsets.UTF_8).use { it.readText() }).optString("message")
        }.getOrNull().orEmpty()
        throw IllegalStateException(message.ifBlank { "$failure (код $code)" })
    }

    private fun random(): String {
        val bytes = ByteArray(32).also(SecureRandom()::nextBytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    private companion object {
        const val PREFERENCES = "yandex_disk"
        const val PENDING = "pending"
        const val ROOT = "app:/"
        const val PHOTOS = "app:/${PhotoTarget.FOLDER}"
        const val PAGE = 100
    }
}
