// Stand-in for the maker's server: its host names are mapped to 127.0.0.1 by stubs/hosts (given to the JVM
// as -Djdk.net.hosts.file), and one HTTPS server on 127.0.0.1:443 answers for all of them with a self-signed
// certificate for those names that this JVM is made to trust. Each area adds its routes (AuthStandIn,
// LicenseStandIn, SupportStandIn, UpdatesStandIn, YandexStandIn, AccountStandIn); the paths of the different hosts do not overlap.
package ru.alranix.light.testing.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.nio.file.Files
import java.security.KeyStore
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object StandInServer {
    class Call(val method: String, val path: String, val query: Map<String, String>, val bearer: String?, val bytes: ByteArray, val type: String = "") {
        val body: JsonObject by lazy { if (bytes.isEmpty()) JsonObject(emptyMap()) else Json.parseToJsonElement(bytes.decodeToString()).jsonObject }
        fun text(name: String): String = body[name]?.jsonPrimitive?.contentOrNull.orEmpty()
    }

    class Reply(val status: Int, val bytes: ByteArray, val type: String = "application/json; charset=utf-8", val headers: Map<String, String> = emptyMap())

    private class Route(val method: String, val path: Regex, val handle: (Call, List<String>) -> Reply)

    private val routes = CopyOnWriteArrayList<Route>()
    private var server: HttpsServer? = null

    /** What the server "sent" (mails with codes and links), newest last; also printed. */
    val lines: MutableList<String> = Collections.synchronizedList(ArrayList())

    fun log(line: String) {
        lines += line
        println("[stand-in] $line")
    }

    /** [path] is a regular expression over the whole path; its groups are handed to [handle]. */
    fun route(method: String, path: String, handle: (Call, List<String>) -> Reply) {
        routes += Route(method, Regex(path), handle)
    }

    fun json(status: Int, body: JsonObject) = Reply(status, body.toString().encodeToByteArray())

    fun refuse(status: Int, detail: String) = json(status, buildJsonObject { put("detail", detail) })

    /** Once per JVM: makes the certificate, trusts it, adds the routes and listens on the hosts file's address, port 443. */
    @Synchronized
    fun start() {
        if (server != null) return
        val hosts = File(checkNotNull(System.getProperty("jdk.net.hosts.file")) { "start the JVM with -Djdk.net.hosts.file=stubs/hosts" })
        val lines = hosts.readLines().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }
        val names = lines.flatMap { it.split(Regex("\\s+")).drop(1) }
        // The address the hosts file maps the names to (127.0.0.1 in stubs/hosts; another loopback address lets a second run listen beside it).
        val address = InetAddress.getByName(lines.first().substringBefore(' '))
        val context = tlsContext(names)
        SSLContext.setDefault(context)
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
        AuthStandIn.install()
        LicenseStandIn.install()
        AccountStandIn.install()
        SupportStandIn.install()
        UpdatesStandIn.install()
        YandexStandIn.install()
        // Another run on this machine may hold the port (only one JVM can): wait for it, up to 20 minutes.
        val server = generateSequence(0) { it + 1 }.firstNotNullOf { attempt ->
            try { HttpsServer.create(InetSocketAddress(address, 443), 0) }
            catch (busy: java.net.BindException) { if (attempt >= 1200) throw busy; Thread.sleep(1000); null }
        }
        server.httpsConfigurator = HttpsConfigurator(context)
        server.executor = Executors.newCachedThreadPool { Thread(it, "stand-in").apply { isDaemon = true } }
        server.createContext("/") { exchange -> try { answer(exchange) } finally { exchange.close() } }
        server.start()
        this.server = server
        // One request now, so that JSSE sets itself up before Robolectric puts Conscrypt first among the
        // providers (JSSE's EC groups cannot be set up through Conscrypt).
        (URL("https://localhost/").openConnection() as HttpsURLConnection).run { responseCode; disconnect() }
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val call = Call(exchange.requestMethod, path, query, bearer, exchange.requestBody.readBytes(), exchange.requestHeaders.getFirst("Content-Type").orEmpty())
        val matching = routes.filter { it.path.matches(path) }
        val route = matching.firstOrNull { it.method == call.method }
        val reply = when {
            route != null -> runCatching { route.handle(call, route.path.matchEntire(path)!!.groupValues.drop(1)) }
                .getOrElse { log("${call.method} $path failed: $it"); refuse(500, "internal_error") }
            matching.isEmpty() -> refuse(404, "not_found")
            else -> refuse(405, "method_not_allowed")
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        if (reply.bytes.isNotEmpty()) exchange.responseBody.write(reply.bytes)
    }

    /** A self-signed EC certificate for [names], made by the JDK's keytool; trusted as the only root. */
    private fun tlsContext(names: List<String>): SSLContext {
        val file = Files.createTempDirectory("stand-in").resolve("stand-in.p12").toFile()
        val password = UUID.randomUUID().toString()
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "EC", "-groupname", "secp256r1",
            "-dname", "CN=stand-in", "-validity", "3650", "-ext", "SAN=" + names.joinToString(",") { "dns:$it" },
            "-storetype", "PKCS12", "-keystore", file.path, "-storepass", password,
        ).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().decodeToString()
        check(process.waitFor() == 0) { "keytool failed: $output" }
        val keyStore = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password.toCharArray()) } }
        file.delete()
        file.parentFile.delete()
        val keys = KeyManagerFactory.getInstance("SunX509").apply { init(keyStore, password.toCharArray()) }
        val trust = TrustManagerFactory.getInstance("PKIX").apply { init(keyStore) }
        return SSLContext.getInstance("TLS", "SunJSSE").apply { init(keys.keyManagers, trust.trustManagers, null) }
    }
}
