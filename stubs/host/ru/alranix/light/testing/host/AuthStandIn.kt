// Stand-in for the maker's sign-in service (/api/v1/auth/*): a plain one. It keeps its accounts in memory,
// "mails" its codes and links by writing them to the stand-in's log, and hands out opaque tokens whose
// middle part carries the account id as the app reads it.
package ru.alranix.light.testing.host

import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.alranix.light.network.EMAIL_VERIFICATION_LINK_PATH
import ru.alranix.light.network.PASSWORD_RESET_LINK_PATH
import ru.alranix.light.network.SERVER_HOST
import ru.alranix.light.testing.host.StandInServer.Call
import ru.alranix.light.testing.host.StandInServer.Reply
import ru.alranix.light.testing.host.StandInServer.json
import ru.alranix.light.testing.host.StandInServer.log
import ru.alranix.light.testing.host.StandInServer.refuse

object AuthStandIn {
    private class Code(val value: String, val sentAt: Instant = Instant.now()) {
        var attempts = 0
        val spent get() = attempts >= 5 || Instant.now().isAfter(sentAt.plus(CODE_LIFETIME))
    }

    private class Account(val id: String, val email: String, var password: String) {
        var verified = false
        var mustChangePassword = false
        var code: Code? = null
        var link: String? = null
    }

    private class Token(val userId: String, val expiresAt: Instant)

    private val CODE_LIFETIME = Duration.ofMinutes(15)
    private val ACCESS_LIFETIME = Duration.ofMinutes(15)
    private val REFRESH_LIFETIME = Duration.ofDays(30)
    private val ALLOWED_DOMAINS = listOf(".ru", ".рф", ".рус", ".su", ".moscow", ".москва")
    private val random = SecureRandom()
    private val accounts = HashMap<String, Account>()
    private val accessTokens = HashMap<String, Token>()
    private val refreshTokens = HashMap<String, Token>()
    private val resetLinks = HashMap<String, Account>()

    /** The account id behind a call's bearer token, or null when it is unknown or expired. */
    @Synchronized
    fun userFor(call: Call): String? = accessTokens[call.bearer]?.takeIf { it.expiresAt.isAfter(Instant.now()) }?.userId

    /** What an administrator does on the real server: the next sign-in must change the password. */
    @Synchronized
    fun requirePasswordChange(email: String) {
        accounts.getValue(email.lowercase()).mustChangePassword = true
    }

    /** The e-mail of account [id], where the server mails its codes. */
    @Synchronized
    fun email(id: String): String? = accounts.values.firstOrNull { it.id == id }?.email

    /** What a confirmed deletion does on the real server: the account and its sessions are gone. */
    @Synchronized
    fun delete(id: String) {
        accounts.values.filter { it.id == id }.forEach { signOut(it); accounts.remove(it.email) }
    }

    fun install() {
        fun post(name: String, handle: (Call) -> Reply) = StandInServer.route("POST", "/api/v1/auth/$name") { call, _ -> synchronized(this) { handle(call) } }
        post("register") { call ->
            val email = call.text("email").trim().lowercase()
            when {
                !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) -> refuse(422, "invalid_email")
                ALLOWED_DOMAINS.none { email.endsWith(it) } -> refuse(422, "email_domain_not_allowed")
                accounts[email]?.verified == true -> refuse(409, "email_already_registered")
                else -> {
                    val account = accounts.getOrPut(email) { Account(UUID.randomUUID().toString(), email, call.text("password")) }
                    account.password = call.text("password")
                    AccountStandIn.registered(account.id, call)
                    mailCode(account, call.text("verification_method"))
                }
            }
        }
        post("resend-email-verification") { call ->
            val account = accounts[call.text("email").trim().lowercase()]
            if (account == null || account.verified) status("verification_required", "verification_method" to call.text("verification_method"))
            else mailCode(account, call.text("verification_method"))
        }
        post("complete-email-verification-code") { call ->
            val account = accounts[call.text("email").trim().lowercase()]
            when {
                account == null || account.password != call.text("password") -> refuse(401, "invalid_credentials")
                account.verified -> status("email_verified")
                !account.code.matches(call.text("code")) -> refuse(400, "email_verification_code_invalid_or_expired")
                else -> verified(account)
            }
        }
        post("complete-email-verification") { call ->
            val account = accounts.values.firstOrNull { it.link != null && it.link == call.text("token") }
            if (account == null) refuse(400, "email_verification_link_invalid") else verified(account)
        }
        post("login") { call ->
            val account = accounts[call.text("email").trim().lowercase()]
            when {
                account == null || account.password != call.text("password") -> refuse(401, "invalid_credentials")
                !account.verified -> refuse(403, "email_not_verified")
                account.mustChangePassword -> json(403, buildJsonObject {
                    put("detail", "password_change_required")
                    put("user_id", account.id)
                    put("message", "Смените пароль: его сбросил администратор.")
                })
                else -> session(account)
            }
        }
        post("refresh") { call ->
            val token = refreshTokens.remove(call.text("refresh_token"))
            val account = token?.takeIf { it.expiresAt.isAfter(Instant.now()) }?.let { t -> accounts.values.firstOrNull { it.id == t.userId } }
            if (account == null) refuse(401, "invalid_refresh_token") else session(account)
        }
        post("request-password-reset") { call ->
            accounts[call.text("email").trim().lowercase()]?.let { account ->
                val link = token()
                resetLinks[link] = account
                log("mail to ${account.email}: password reset link https://$SERVER_HOST$PASSWORD_RESET_LINK_PATH?token=$link")
            }
            status("password_reset_email_if_exists")
        }
        post("complete-password-reset") { call ->
            val account = resetLinks.remove(call.text("token"))
            if (account == null) return@post refuse(400, "password_reset_link_invalid")
            account.password = call.text("password")
            signOut(account)
            status("password_reset_completed")
        }
        post("password-change/request-code") { call ->
            val account = accounts[call.text("email").trim().lowercase()]
            when {
                account == null || account.password != call.text("password") -> refuse(401, "invalid_credentials")
                !account.mustChangePassword -> refuse(409, "password_change_not_required")
                account.code?.let { Instant.now().isBefore(it.sentAt.plusSeconds(60)) } == true -> refuse(429, "email_code_cooldown")
                else -> {
                    account.code = Code(sixDigits())
                    log("mail to ${account.email}: password change code ${account.code!!.value}")
                    status("code_sent")
                }
            }
        }
        post("password-change/complete") { call ->
            val account = accounts[call.text("email").trim().lowercase()]
            when {
                account == null || account.password != call.text("password") -> refuse(401, "invalid_credentials")
                !account.mustChangePassword -> refuse(409, "password_change_not_required")
                account.code?.spent != false -> refuse(400, "password_change_code_expired")
                !account.code.matches(call.text("code")) -> refuse(400, "password_change_code_invalid")
                call.text("new_password") == account.password -> refuse(422, "password_change_same_password")
                else -> {
                    account.password = call.text("new_password")
                    account.mustChangePassword = false
                    account.code = null
                    signOut(account)
                    session(account)
                }
            }
        }
    }

    private fun Code?.matches(value: String): Boolean {
        if (this == null || spent) return false
        attempts++
        return this.value == value
    }

    private fun mailCode(account: Account, method: String): Reply {
        account.code?.let { if (Instant.now().isBefore(it.sentAt.plusSeconds(60))) return refuse(429, "email_code_cooldown") }
        account.code = Code(sixDigits())
        account.link = token()
        log("mail to ${account.email}: verification code ${account.code!!.value} (link https://$SERVER_HOST$EMAIL_VERIFICATION_LINK_PATH?token=${account.link})")
        return status("verification_required", "verification_method" to method)
    }

    private fun verified(account: Account): Reply {
        account.verified = true
        account.code = null
        account.link = null
        return status("email_verified")
    }

    private fun signOut(account: Account) {
        accessTokens.values.removeIf { it.userId == account.id }
        refreshTokens.values.removeIf { it.userId == account.id }
    }

    private fun session(account: Account): Reply {
        val now = Instant.now()
        val claims = buildJsonObject { put("sub", account.id); put("exp", now.plus(ACCESS_LIFETIME).epochSecond) }
        val access = "${base64("{\"typ\":\"JWT\"}".encodeToByteArray())}.${base64(claims.toString().encodeToByteArray())}.${token()}"
        val refresh = token()
        accessTokens[access] = Token(account.id, now.plus(ACCESS_LIFETIME))
        refreshTokens[refresh] = Token(account.id, now.plus(REFRESH_LIFETIME))
        return json(200, buildJsonObject {
            put("access_token", access)
            put("access_token_expires_at", now.plus(ACCESS_LIFETIME).toString())
            put("refresh_token", refresh)
            put("refresh_token_expires_at", now.plus(REFRESH_LIFETIME).toString())
            put("server_time", now.toString())
        })
    }

    private fun status(value: String, vararg more: Pair<String, String>): Reply =
        json(200, buildJsonObject { put("status", value); more.forEach { put(it.first, it.second) } })

    private fun sixDigits() = "%06d".format(random.nextInt(1_000_000))

    private fun token() = base64(ByteArray(24).also(random::nextBytes))

    private fun base64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
