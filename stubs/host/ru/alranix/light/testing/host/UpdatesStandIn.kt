// Stand-in for the maker's app-update service (/api/v1/updates/android/*) and its roadmap page (/roadmap/index.json).
// A release is published by placing its APK (signed with jarsigner) in [folder]: the newest versionCode is served,
// its package fields read by aapt, with the APK's own size, sha256 and signing certificate. No APK there: 404.
// The roadmap lists what plan() was told is in development, and the published releases as implemented.
package ru.alranix.light.testing.host

import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.jar.JarFile
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.alranix.light.testing.host.StandInServer.Reply
import ru.alranix.light.testing.host.StandInServer.json
import ru.alranix.light.testing.host.StandInServer.log
import ru.alranix.light.testing.host.StandInServer.refuse

object UpdatesStandIn {
    private class Release(val file: File, val code: Long, val name: String, val minSdk: Int, val certificate: String) {
        val url = "https://service-host.example/api/v1/updates/android/techno-uchet-light-$code-$name.apk"
        val changes: String get() = File(file.path.removeSuffix(".apk") + ".txt").takeIf { it.isFile }?.readText()?.trim() ?: "Версия $name"
        val date: String get() = Instant.ofEpochMilli(file.lastModified()).toString()
    }

    /** Where releases are placed (-Dstandin.updates=DIR; tests may point it elsewhere). */
    @Volatile var folder = File(System.getProperty("standin.updates", "target/stand-in-updates"))
    private val planned = ArrayList<Triple<String, String, List<String>>>()
    private val published = ConcurrentHashMap<String, File>()

    /** Adds an entry to the roadmap's "in development" list. */
    @Synchronized
    fun plan(title: String, text: String, items: List<String>) {
        planned += Triple(title, text, items)
    }

    fun install() {
        StandInServer.route("GET", "/api/v1/updates/android/latest") { _, _ ->
            val release = releases().maxByOrNull { it.code } ?: return@route refuse(404, "no_release")
            published[release.code.toString()] = release.file
            json(200, buildJsonObject {
                put("formatVersion", 1); put("packageName", "ru.alranix.light")
                put("versionCode", release.code); put("versionName", release.name)
                put("changes", release.changes); put("releasedAt", release.date); put("minSdk", release.minSdk)
                put("url", release.url); put("size", release.file.length())
                put("sha256", hex(release.file.readBytes())); put("certificateSha256", release.certificate)
            })
        }
        StandInServer.route("GET", "/api/v1/updates/android/techno-uchet-light-([0-9]+)-[^/]+\\.apk") { _, groups ->
            // The file announced for that version, served as it now is.
            val file = published[groups[0]]?.takeIf { it.isFile }
            if (file == null) refuse(404, "no_release") else Reply(200, file.readBytes(), "application/vnd.android.package-archive")
        }
        StandInServer.route("GET", "/roadmap/index.json") { _, _ ->
            json(200, buildJsonObject {
                put("in_development", JsonArray(synchronized(this) { planned.toList() }.map { (title, text, items) ->
                    buildJsonObject { put("title", title); put("text", text); put("items", buildJsonArray { items.forEach { add(JsonPrimitive(it)) } }) }
                }))
                put("implemented", JsonArray(releases().sortedByDescending { it.code }.map {
                    buildJsonObject { put("title", "Версия ${it.name}"); put("text", it.changes); put("version", it.name); put("date", it.date.take(10)) }
                }))
            })
        }
    }

    /** The app's APKs in the folder that aapt reads and that carry a signature. */
    private fun releases(): List<Release> = folder.listFiles { file -> file.name.endsWith(".apk") }.orEmpty().mapNotNull { apk ->
        runCatching {
            val process = ProcessBuilder("aapt", "dump", "badging", apk.path).redirectErrorStream(true).start()
            val badging = process.inputStream.readBytes().decodeToString()
            check(process.waitFor() == 0) { badging }
            fun field(name: String) = Regex("$name='([^']*)'").find(badging)?.groupValues?.get(1)
            check(field("name") == "ru.alranix.light") { "another package" }
            Release(apk, field("versionCode")!!.toLong(), field("versionName")!!, Regex("sdkVersion:'(\\d+)'").find(badging)!!.groupValues[1].toInt(), certificate(apk))
        }.onFailure { log("update ${apk.name} not published: ${it.message}") }.getOrNull()
    }

    /** The sha256 of the certificate that signed the APK (its JAR signature). */
    private fun certificate(apk: File): String = JarFile(apk, true).use { jar ->
        val manifest = jar.getJarEntry("AndroidManifest.xml")
        jar.getInputStream(manifest).use { it.readBytes() }
        hex(checkNotNull(manifest.codeSigners?.firstOrNull()) { "unsigned" }.signerCertPath.certificates.first().encoded)
    }

    private fun hex(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
