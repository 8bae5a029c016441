// Stand-in for the maker's support service and account announcements (/api/v1/support*, /api/v1/account/announcements*):
// tickets, their chats and files kept in memory per account. Staff replies and announcements are added through
// reply() and announce(), which tests and the launcher call, or the admin routes below (POST /api/v1/admin/...).
package ru.alranix.light.testing.host

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.alranix.light.testing.host.StandInServer.Call
import ru.alranix.light.testing.host.StandInServer.Reply
import ru.alranix.light.testing.host.StandInServer.json
import ru.alranix.light.testing.host.StandInServer.log
import ru.alranix.light.testing.host.StandInServer.refuse

object SupportStandIn {
    private class Message(val id: String, val body: String, val admin: Boolean, val seq: Long) {
        val createdAt: Instant = Instant.now()
    }

    private class File(val id: String, val messageId: String, val name: String, val type: String, val bytes: ByteArray)

    private class Ticket(val id: String, val user: String, val number: Int, val topic: String) {
        var status = "new"
        val messages = ArrayList<Message>()
        val files = ArrayList<File>()
    }

    private class Announcement(val id: String, val title: String, val body: String, val effectiveAt: String)

    private const val PAGE = 20
    private const val FILE_LIMIT = 5 * 1024 * 1024
    private val FILE_TYPES = listOf("image/jpeg", "image/png", "application/pdf")
    private val tickets = ArrayList<Ticket>()
    private val done = HashMap<String, Reply>()
    private val announcements = ArrayList<Announcement>()
    private val read = HashSet<String>()
    private var seq = 0L

    /** What support staff do on the real server: answer the ticket with [number] (the chat's newest message). */
    @Synchronized
    fun reply(number: Int, text: String) {
        val ticket = tickets.first { it.number == number }
        ticket.messages += Message(UUID.randomUUID().toString(), text, true, ++seq)
        ticket.status = "waiting_user"
        log("support reply to ticket №$number")
    }

    /** Publishes an announcement to every account (effective at [effectiveAt], an ISO instant). */
    @Synchronized
    fun announce(title: String, body: String, effectiveAt: String): String =
        UUID.randomUUID().toString().also { announcements += Announcement(it, title, body, effectiveAt) }

    /** Takes announcement [id] back, as staff do once it no longer applies; later accounts do not see it. */
    @Synchronized
    fun withdraw(id: String) {
        announcements.removeIf { it.id == id }
    }

    fun install() {
        fun route(method: String, path: String, handle: (Call, String, List<String>) -> Reply) =
            StandInServer.route(method, "/api/v1/$path") { call, groups ->
                val user = AuthStandIn.userFor(call)
                if (user == null) refuse(401, "invalid_access_token") else synchronized(this) { handle(call, user, groups) }
            }
        route("GET", "support") { _, user, _ ->
            json(200, buildJsonObject {
                put("messages", buildJsonArray {
                    tickets.filter { it.user == user }.sortedByDescending { it.number }.forEach { ticket ->
                        val reply = ticket.messages.lastOrNull { it.admin }
                        add(buildJsonObject {
                            put("id", ticket.id); put("topic", ticket.topic); put("body", ticket.messages.first().body)
                            put("created_at", ticket.messages.first().createdAt.toString())
                            reply?.let { put("reply", it.body); put("replied_at", it.createdAt.toString()) }
                            put("number", ticket.number.toString()); put("status", ticket.status)
                        })
                    }
                })
            })
        }
        route("POST", "support") { call, user, _ ->
            once(user, call) {
                val topic = call.text("topic").trim()
                val body = call.text("body").trim()
                if (topic.isEmpty() || body.isEmpty() || body.length > 4000) return@once refuse(422, "invalid_support_message")
                val ticket = Ticket(UUID.randomUUID().toString(), user, tickets.size + 1, topic)
                ticket.messages += Message(UUID.randomUUID().toString(), body, false, ++seq)
                tickets += ticket
                log("support ticket №${ticket.number} from $user: $topic")
                json(201, buildJsonObject { put("id", ticket.id); put("number", ticket.number.toString()) })
            }
        }
        route("GET", "support/updates") { call, user, _ ->
            val after = call.query["after"]?.toLongOrNull() ?: 0
            val replies = tickets.filter { it.user == user }
                .flatMap { ticket -> ticket.messages.filter { it.admin && it.seq > after }.map { ticket to it } }
            json(200, buildJsonObject {
                put("cursor", seq.toString())
                put("replies", buildJsonArray {
                    replies.forEach { (ticket, message) ->
                        add(buildJsonObject { put("id", message.id); put("ticket_id", ticket.id); put("number", ticket.number.toString()) })
                    }
                })
            })
        }
        route("GET", "support/([0-9a-f-]{36})/messages") { call, user, groups ->
            val ticket = ticket(user, groups[0]) ?: return@route refuse(404, "ticket_not_found")
            // Offset counts from the newest message; each page is in time order, older pages come later.
            val offset = call.query["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
            val end = (ticket.messages.size - offset).coerceAtLeast(0)
            val page = ticket.messages.subList((end - PAGE).coerceAtLeast(0), end)
            json(200, buildJsonObject {
                put("ticket", buildJsonObject { put("status", ticket.status) })
                put("messages", buildJsonArray {
                    page.forEach { add(buildJsonObject { put("id", it.id); put("body", it.body); put("created_at", it.createdAt.toString()); put("is_admin", it.admin) }) }
                })
                put("attachments", buildJsonArray {
                    ticket.files.filter { file -> page.any { it.id == file.messageId } }.forEach {
                        add(buildJsonObject { put("id", it.id); put("message_id", it.messageId); put("filename", it.name); put("content_type", it.type) })
                    }
                })
                put("has_more", end > PAGE)
            })
        }
        route("POST", "support/([0-9a-f-]{36})/messages") { call, user, groups ->
            val ticket = ticket(user, groups[0]) ?: return@route refuse(404, "ticket_not_found")
            once(user, call) {
                val body = call.text("body").trim()
                if (body.isEmpty() || body.length > 4000) return@once refuse(422, "invalid_support_message")
                ticket.messages += Message(UUID.randomUUID().toString(), body, false, ++seq)
                if (ticket.status != "new") ticket.status = "in_progress"
                json(201, buildJsonObject { put("id", ticket.messages.last().id) })
            }
        }
        // A file comes as the raw body with its Content-Type; its name in ?filename=. It makes a message of its own.
        route("POST", "support/([0-9a-f-]{36})/attachments") { call, user, groups ->
            val ticket = ticket(user, groups[0]) ?: return@route refuse(404, "ticket_not_found")
            when {
                call.type !in FILE_TYPES -> refuse(415, "attachment_type_not_allowed")
                call.bytes.isEmpty() || call.bytes.size > FILE_LIMIT -> refuse(413, "attachment_too_large")
                ticket.files.size >= 5 -> refuse(409, "attachment_limit_reached")
                else -> {
                    val message = Message(UUID.randomUUID().toString(), "", false, ++seq)
                    val name = call.query["filename"].orEmpty().substringAfterLast('/').ifBlank { "file" }
                    ticket.messages += message
                    ticket.files += File(UUID.randomUUID().toString(), message.id, name, call.type, call.bytes)
                    json(201, buildJsonObject { put("id", ticket.files.last().id) })
                }
            }
        }
        route("GET", "support/attachments/([0-9a-f-]{36})") { _, user, groups ->
            val file = tickets.filter { it.user == user }.flatMap { it.files }.firstOrNull { it.id == groups[0] }
            if (file == null) refuse(404, "attachment_not_found") else Reply(200, file.bytes, file.type)
        }
        route("GET", "account/announcements") { _, user, _ ->
            json(200, buildJsonObject {
                put("items", buildJsonArray {
                    announcements.filter { "$user:${it.id}" !in read }.forEach {
                        add(buildJsonObject { put("id", it.id); put("title", it.title); put("body", it.body); put("effective_at", it.effectiveAt) })
                    }
                })
            })
        }
        route("POST", "account/announcements/([0-9a-f-]{36})/read") { _, user, groups ->
            if (announcements.none { it.id == groups[0] }) return@route refuse(404, "announcement_not_found")
            read += "$user:${groups[0]}"
            json(200, buildJsonObject { put("status", "read") })
        }
        StandInServer.route("POST", "/api/v1/admin/support/([0-9]+)/reply") { call, groups ->
            runCatching { reply(groups[0].toInt(), call.text("body")) }
                .fold({ json(200, JsonObject(emptyMap())) }, { refuse(404, "ticket_not_found") })
        }
        StandInServer.route("POST", "/api/v1/admin/announcements") { call, _ ->
            json(201, buildJsonObject { put("id", announce(call.text("title"), call.text("body"), call.text("effective_at"))) })
        }
    }

    private fun ticket(user: String, id: String) = tickets.firstOrNull { it.id == id && it.user == user }

    /** A request key already answered gets the same answer again, and nothing is made twice. */
    private fun once(user: String, call: Call, make: () -> Reply): Reply {
        val key = "$user:${call.path}:${call.text("request_key")}"
        if (call.text("request_key").isEmpty()) return refuse(422, "request_key_required")
        return done[key] ?: make().also { if (it.status in 200..299) done[key] = it }
    }
}
