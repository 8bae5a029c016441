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

/** A new account registered with the stand-in's mailed code and signed in (remembered), as a user does it. */
internal fun signedIn(context: Context): AccountServicesApi {
    val auth = ServerAuthApi(context)
    val email = "lab${System.nanoTime()}@example.ru"
    await { auth.register(email, "пароль-1", MailingConsents(), it) }.getOrThrow()
    val code = Regex("verification code (\\d{6})").find(StandInServer.lines.last { email in it })!!.groupValues[1]
    await { auth.completeEmailVerificationCode(email, code, "пароль-1", it) }.getOrThrow()
    await { auth.login(email, "пароль-1", true, it) }.getOrThrow()
    return AccountServicesApi(context, auth)
}
