// Stand-in for the maker's account service (/api/v1/account/*: plan, promo codes, mailing consents, first work
// order, account deletion and local-data wipe). Billing is not rebuilt: every account is unpaid (no active plan)
// and every promo code is refused. Consents start as given at registration and are kept; deletion and wipe codes
// are "mailed" by writing them to the stand-in's log and checked on confirm; a confirmed deletion removes the
// account from the sign-in stand-in.
package ru.alranix.light.testing.host

import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import ru.alranix.light.testing.host.StandInServer.Call
import ru.alranix.light.testing.host.StandInServer.Reply
import ru.alranix.light.testing.host.StandInServer.json
import ru.alranix.light.testing.host.StandInServer.log
import ru.alranix.light.testing.host.StandInServer.refuse

object AccountStandIn {
    private class Challenge(val user: String, val kind: String, val code: String, val sentAt: Instant = Instant.now()) {
        var attempts = 0
        val spent get() = attempts > 5 || Instant.now().isAfter(sentAt.plus(Duration.ofMinutes(10)))
    }

    private val random = SecureRandom()
    // Written by the sign-in stand-in's registration as well, hence concurrent.
    private val consents = ConcurrentHashMap<String, Map<String, Boolean>>()
    private val firstWorkOrders = HashMap<String, String>()
    private val challenges = HashMap<String, Challenge>()

    /** The consents given at registration, kept for account [id]. */
    fun registered(id: String, call: Call) {
        consents[id] = listOf("marketing", "updates", "techno").associateWith { call.body["${it}_consent"]?.jsonPrimitive?.booleanOrNull == true }
    }

    fun install() {
        fun route(method: String, path: String, handle: (Call, String) -> Reply) =
            StandInServer.route(method, "/api/v1/account/$path") { call, _ ->
                val user = AuthStandIn.userFor(call)
                if (user == null) refuse(401, "invalid_access_token") else synchronized(this) { handle(call, user) }
            }
        route("GET", "plan") { _, _ ->
            json(200, buildJsonObject { put("name", "Без тарифа"); put("ends_at", JsonNull); put("server_time", Instant.now().toString()) })
        }
        route("POST", "promos") { call, user ->
            log("promo code ${call.text("code")} from $user refused: no such promo")
            refuse(403, "promo_unavailable")
        }
        route("GET", "consents") { _, user -> consents(user) }
        route("POST", "consents") { call, user ->
            consents[user] = listOf("marketing", "updates", "techno").associateWith { call.body[it]?.jsonPrimitive?.booleanOrNull == true }
            consents(user)
        }
        route("POST", "first-work-order") { call, user ->
            json(200, buildJsonObject { put("first_work_order_at", firstWorkOrders.getOrPut(user) { call.text("created_at") }) })
        }
        for ((path, what, prefix) in listOf(Triple("deletion", "account deletion", "deletion"), Triple("local-data-wipe", "local data wipe", "wipe"))) {
            route("POST", "$path/request") { _, user ->
                val id = UUID.randomUUID().toString()
                challenges[id] = Challenge(user, path, "%06d".format(random.nextInt(1_000_000)))
                log("mail to ${AuthStandIn.email(user)}: $what code ${challenges.getValue(id).code}")
                json(200, buildJsonObject { put("challenge_id", id) })
            }
            route("POST", "$path/confirm") { call, user ->
                val challenge = challenges[call.text("challenge_id")]?.takeIf { it.user == user && it.kind == path }
                challenge?.let { it.attempts++ }
                when {
                    challenge == null || challenge.spent -> refuse(400, "${prefix}_code_expired")
                    challenge.code != call.text("code") -> refuse(400, "${prefix}_code_invalid")
                    else -> {
                        challenges.values.removeIf { it.user == user }
                        if (prefix == "deletion") {
                            AuthStandIn.delete(user)
                            consents.remove(user)
                            firstWorkOrders.remove(user)
                            log("account $user deleted")
                        }
                        json(200, buildJsonObject { put("status", if (prefix == "deletion") "deleted" else "confirmed") })
                    }
                }
            }
        }
    }

    private fun consents(user: String): Reply {
        val given = consents[user].orEmpty()
        return json(200, buildJsonObject {
            listOf("marketing", "updates", "techno").forEach { put(it, buildJsonObject { put("granted", given[it] == true) }) }
        })
    }
}
