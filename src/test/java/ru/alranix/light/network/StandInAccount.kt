package ru.alranix.light.network

import android.content.Context
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import ru.alranix.light.shared.MailingConsents
import ru.alranix.light.testing.host.StandInServer

/** Runs a call and idles the main looper until its callback, which the APIs post there, has the result. */
internal fun <T> await(call: ((Result<T>) -> Unit) -> Unit): Result<T> {
    var result: Result<T>? = null
    call { result = it }
    val until = System.currentTimeMillis() + 20_000
    while (result == null && System.currentTimeMillis() < until) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
    return checkNotNull(result) { "no answer" }
}

/** Registers [email] and confirms it with the code the stand-in mails, as a user does it. */
internal fun register(auth: ServerAuthApi, email: String, password: String = "пароль-1", consents: MailingConsents = MailingConsents()) {
    await { auth.register(email, password, consents, it) }.getOrThrow()
    val code = Regex("verification code (\\d{6})").find(StandInServer.lines.last { email in it })!!.groupValues[1]
    await { auth.completeEmailVerificationCode(email, code, password, it) }.getOrThrow()
}

/** A new account registered and signed in (remembered). */
internal fun signedIn(context: Context): AccountServicesApi {
    val auth = ServerAuthApi(context)
    val email = "lab${System.nanoTime()}@example.ru"
    register(auth, email)
    await { auth.login(email, "пароль-1", true, it) }.getOrThrow()
    return AccountServicesApi(context, auth)
}
