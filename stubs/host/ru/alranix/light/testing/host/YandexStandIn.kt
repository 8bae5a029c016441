// Stand-in for Yandex OAuth (oauth.yandex.ru: /authorize, /token) and the Yandex Disk REST API (cloud-api.yandex.net:
// /v1/disk/resources, its /upload and /download links, and the link hosts uploader.disk.yandex.net and
// downloader.disk.yandex.ru), reached through stubs/hosts. It has one Yandex user, the one signed in in the launcher's
// "browser": /authorize grants at once and redirects to redirect_uri with a code, /token trades the code for a token
// after the PKCE check. The app folder (app:/) is a folder on this machine; deleted files go to a trash folder.
package ru.alranix.light.testing.host

import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.file.Files
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.alranix.light.testing.host.StandInServer.Call
import ru.alranix.light.testing.host.StandInServer.Reply
import ru.alranix.light.testing.host.StandInServer.json
import ru.alranix.light.testing.host.StandInServer.route

object YandexStandIn {
    private class Grant(val client: String, val challenge: String?)

    private val random = SecureRandom()
    private val grants = HashMap<String, Grant>()
    private val tokens = HashSet<String>()
    private val uploads = HashMap<String, File>()
    private val downloads = HashMap<String, File>()
    private val root = Files.createTempDirectory("yandex-disk").toFile().canonicalFile
    private val app = File(root, "app")
    private val trash = File(root, "trash")

    fun install() {
        app.mkdirs()
        trash.mkdirs()
        Runtime.getRuntime().addShutdownHook(Thread { root.deleteRecursively() })
        route("GET", "/authorize") { call, _ ->
            synchronized(this) {
                val q = call.query
                val redirect = q["redirect_uri"].orEmpty()
                if (q["response_type"] != "code" || q["client_id"].isNullOrBlank() || redirect.isEmpty()) {
                    return@synchronized Reply(400, "Некорректный запрос авторизации".encodeToByteArray(), "text/plain; charset=utf-8")
                }
                val code = token()
                grants[code] = Grant(q.getValue("client_id"), q["code_challenge"])
                val answer = "code=${encode(code)}" + (q["state"]?.let { "&state=${encode(it)}" } ?: "")
                Reply(302, ByteArray(0), headers = mapOf("Location" to redirect + (if ('?' in redirect) "&" else "?") + answer))
            }
        }
        route("POST", "/token") { call, _ ->
            synchronized(this) {
                val form = call.bytes.decodeToString().split('&').filter { it.isNotEmpty() }
                    .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
                // A code is used once.
                val grant = grants.remove(form["code"])
                when {
                    // Only the authorization_code grant is accepted here; Yandex OAuth also takes
                    // grant_type=refresh_token, which this stub refuses with
                    // unsupported_grant_type, and the refresh_token it issues is never recorded.
                    form["grant_type"] != "authorization_code" -> oauthError("unsupported_grant_type", "Unsupported grant type")
                    grant == null || grant.client != form["client_id"] -> oauthError("invalid_grant", "Code has expired")
                    grant.challenge != null && grant.challenge != challenge(form["code_verifier"].orEmpty()) ->
                        oauthError("invalid_grant", "Code verifier is not valid")
                    else -> {
                        val token = token()
                        tokens += token
                        json(200, buildJsonObject {
                            put("access_token", token)
                            put("token_type", "bearer")
                            // The expiry is a fixed figure that nothing enforces: a token from
                            // this stub stays valid until the process ends, unlike Yandex tokens,
                            // which lapse.
                            put("expires_in", 31_536_000)
                            put("refresh_token", token())
                        })
                    }
                }
            }
        }
        disk("GET", "/v1/disk/resources") { call, file ->
            when {
                !file.exists() -> notFound(call)
                file.isFile -> json(200, item(file))
                else -> {
                    val limit = call.query["limit"]?.toIntOrNull() ?: 20
                    val offset = call.query["offset"]?.toIntOrNull() ?: 0
                    val all = file.listFiles().orEmpty().sortedBy { it.name }
                    json(200, JsonObject(item(file) + ("_embedded" to buildJsonObject {
                        put("items", buildJsonArray { all.drop(offset).take(limit).forEach { add(item(it)) } })
                        put("limit", limit)
                        put("offset", offset)
                        put("total", all.size)
                        put("path", pathOf(file))
                    })))
                }
            }
        }
        disk("PUT", "/v1/disk/resources") { call, file ->
            when {
                file.exists() -> diskError(409, "DiskPathPointsToExistentDirectoryError", "По указанному пути «${call.query["path"]}» уже существует папка с таким именем.")
                !file.parentFile.isDirectory -> diskError(409, "DiskPathDoesntExistsError", "Указанного пути «${call.query["path"]}» не существует.")
                else -> {
                    file.mkdir()
                    json(201, link("https://cloud-api.yandex.net/v1/disk/resources?path=${encode(pathOf(file))}", "GET"))
                }
            }
        }
        disk("DELETE", "/v1/disk/resources") { call, file ->
            when {
                !file.exists() || file == app -> notFound(call)
                call.query["permanently"] == "true" -> Reply(204, ByteArray(0)).also { file.deleteRecursively() }
                else -> Reply(204, ByteArray(0)).also { check(file.renameTo(File(trash, "${System.nanoTime()}-${file.name}"))) }
            }
        }
        disk("GET", "/v1/disk/resources/upload") { call, file ->
            when {
                file.isDirectory -> diskError(409, "DiskResourceAlreadyExistsError", "Ресурс «${call.query["path"]}» уже существует.")
                file.exists() && call.query["overwrite"] != "true" -> diskError(409, "DiskResourceAlreadyExistsError", "Ресурс «${call.query["path"]}» уже существует.")
                !file.parentFile.isDirectory -> diskError(409, "DiskPathDoesntExistsError", "Указанного пути «${call.query["path"]}» не существует.")
                else -> {
                    val id = token()
                    uploads[id] = file
                    json(200, JsonObject(link("https://uploader.disk.yandex.net/upload-target/$id", "PUT") + ("operation_id" to JsonPrimitive(id))))
                }
            }
        }
        disk("GET", "/v1/disk/resources/download") { call, file ->
            if (!file.isFile) notFound(call) else {
                val id = token()
                // Download ids stay in the map and keep working for as long as the file exists,
                // unlike Yandex download links, which are only valid for a limited time.
                downloads[id] = file
                json(200, link("https://downloader.disk.yandex.ru/disk/$id", "GET"))
            }
        }
        // The links themselves: the id is their secret, as Yandex's signed links.
        route("PUT", "/upload-target/([^/]+)") { call, (id) ->
            synchronized(this) {
                val file = uploads.remove(id) ?: return@synchronized Reply(404, ByteArray(0))
                val part = File(file.parentFile, ".${file.name}.part")
                part.writeBytes(call.bytes)
                check(part.renameTo(file))
                Reply(201, ByteArray(0))
            }
        }
        route("GET", "/disk/([^/]+)") { _, (id) ->
            synchronized(this) {
                val file = downloads[id]?.takeIf { it.isFile } ?: return@synchronized Reply(404, ByteArray(0))
                Reply(200, file.readBytes(), "application/octet-stream")
            }
        }
    }

    /** A Disk REST route: a token from /token ("Authorization: OAuth …") and an app:/ path inside the app folder. */
    private fun disk(method: String, path: String, handle: (Call, File) -> Reply) = route(method, path) { call, _ ->
        synchronized(this) {
            val relative = call.query["path"]?.removePrefix("app:/")?.trim('/')
            val file = relative?.let { File(app, it).canonicalFile }
            when {
                call.bearer?.removePrefix("OAuth ") !in tokens -> diskError(401, "UnauthorizedError", "Не авторизован.")
                call.query["path"]?.startsWith("app:/") != true || file == null ||
                    (file != app && !file.path.startsWith(app.path + File.separator)) ->
                    diskError(403, "DiskPathPointsToNotAppFolderError", "Приложению доступна только его папка.")
                else -> handle(call, file)
            }
        }
    }

    private fun pathOf(file: File): String = "app:/" + file.relativeTo(app).invariantSeparatorsPath

    /**
     * A resource here carries only name, path, type and (for files) size, fewer fields than Yandex
     * Disk returns, which also include created and modified times, md5, mime_type and more.
     */
    private fun item(file: File): JsonObject = buildJsonObject {
        put("name", file.name)
        put("path", pathOf(file))
        put("type", if (file.isDirectory) "dir" else "file")
        if (file.isFile) put("size", file.length())
    }

    private fun link(href: String, method: String) = buildJsonObject {
        put("href", href)
        put("method", method)
        put("templated", false)
    }

    private fun notFound(call: Call) = diskError(404, "DiskNotFoundError", "Не удалось найти запрошенный ресурс «${call.query["path"]}».")

    private fun diskError(status: Int, error: String, message: String) = json(status, buildJsonObject {
        put("error", error)
        put("message", message)
        put("description", error)
    })

    private fun oauthError(error: String, description: String) = json(400, buildJsonObject {
        put("error", error)
        put("error_description", description)
    })

    private fun challenge(verifier: String): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    private fun token() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes))

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    private fun decode(value: String) = URLDecoder.decode(value, "UTF-8")
}
