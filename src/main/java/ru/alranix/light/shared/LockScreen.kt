/*
 * Shows the lock screen for one account and decides which ways in are offered: a four-digit PIN
 * keypad, a fingerprint key when biometrics are enabled and the sensor works, and always a link to
 * email and password sign-in. Every PIN entry and fingerprint attempt is first checked against
 * AuthenticationAttemptLimiter. Failures are recorded there, and a success clears that method's
 * count before onUnlock runs. The PIN path appears only when AccountConnectionGate allows entry
 * and a PIN is stored. biometricUnavailable supplies the reason text that hides the fingerprint
 * key.
 */
package ru.alranix.light.shared

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.alranix.light.security.AccountConnectionGate
import ru.alranix.light.security.AuthenticationAttemptLimiter
import ru.alranix.light.security.AuthenticationAttemptLimiter.Method
import ru.alranix.light.security.LocalAccessSecurity

/** Null when the phone can check a fingerprint (BiometricManager), else why it cannot. */
internal fun biometricUnavailable(context: Context): String? =
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) "На этом телефоне вход по отпечатку недоступен." else when (context.getSystemService(BiometricManager::class.java)?.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)) {
        // A null BiometricManager makes the safe call yield null, which matches neither case and
        // takes the last message, as does every other result code; only success gives null.
        BiometricManager.BIOMETRIC_SUCCESS -> null
        BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "На телефоне не добавлены отпечатки пальцев."
        else -> "На этом телефоне нет доступного датчика отпечатков."
    }

/**
 * Экран блокировки аккаунта [accountId]: PIN-код из 4 цифр и, если включена, биометрия
 * (BiometricPrompt). Попытки ограничивает AuthenticationAttemptLimiter; без сервера войти можно,
 * только если аккаунт уже подключался на этом телефоне (AccountConnectionGate). Иначе и после
 * слишком многих ошибок PIN-кода — вход по email и паролю ([onPasswordSignIn]).
 */
@Composable
fun LockScreen(accountId: String, onUnlock: () -> Unit, onPasswordSignIn: () -> Unit) {
    val context = LocalContext.current
    val p = palette()
    val security = remember { LocalAccessSecurity(context) }
    val limiter = remember { AuthenticationAttemptLimiter(context) }
    val connected = remember(accountId) { AccountConnectionGate(context, accountId).canEnter() }
    // These values are remembered without keys, so they are read once while the screen stays
    // composed; only connected is recomputed when accountId changes.
    val hasPin = remember { security.hasPin() }
    val biometric = remember { security.isBiometricEnabled() }
    // Checked only when biometrics are enabled, so a null sensor alone does not mean the
    // fingerprint key is shown; the keypad also requires biometric.
    val sensor = remember { if (biometric) biometricUnavailable(context) else null }
    var pin by remember { mutableStateOf("") }
    // Starts with the limiter's lockout text, if any, but only when the PIN keypad will be shown.
    var message by remember { mutableStateOf(if (connected && hasPin) limiter.check(Method.Pin) else null) }

    // Shared success path for both methods: it clears the failure count of the method that
    // succeeded, then hands control to the caller.
    fun unlocked(method: Method) {
        limiter.clear(method)
        onUnlock()
    }

    // Appends one digit and verifies once four are collected; for example, after 1, 2, 3 the
    // fourth tap makes 1234, which is checked and then cleared whether it matched or not.
    fun enter(digit: Char) {
        // A non-null check result means this method is blocked: the text is shown and any partial
        // PIN is dropped, so no digit is added.
        limiter.check(Method.Pin)?.let {
            message = it
            pin = ""
            return
        }
        pin += digit
        if (pin.length < 4) return
        // A wrong PIN records a failure and shows whatever text the limiter returns.
        if (security.verifyPin(pin)) unlocked(Method.Pin) else message = limiter.recordFailure(Method.Pin)
        pin = ""
    }

    fun fingerprint() {
        // The limiter is consulted before the system prompt opens, so a blocked method does not
        // show it.
        limiter.check(Method.Biometric)?.let {
            message = it
            return
        }
        // Callbacks run on the main executor, so the Compose state they write is changed on the
        // main thread.
        val main = context.mainExecutor
        BiometricPrompt.Builder(context)
            .setTitle("Вход в приложение")
            .setNegativeButton("PIN-код", main) { _, _ -> }
            .build()
            .authenticate(CancellationSignal(), main, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = unlocked(Method.Biometric)

                // Called for a finger that was read but not recognized; each such read counts as a
                // failure.
                override fun onAuthenticationFailed() {
                    message = limiter.recordFailure(Method.Biometric)
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // Dismissing the prompt or pressing its PIN button is not shown as an error;
                    // other errors show the system text without touching the limiter.
                    if (errorCode != BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED && errorCode != BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON) {
                        message = errString.toString()
                    }
                }
            })
    }

    Column(
        Modifier.fillMaxSize().background(p.bg).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Приложение заблокировано", color = navy, fontSize = if (largeUi) 26.sp else 24.sp, fontWeight = FontWeight.Bold)
        // The account-connection notice takes precedence over the missing-PIN notice; the keypad
        // is shown only when both checks pass.
        when {
            !connected -> NoticeBox("Вход по PIN-коду станет доступен после входа по email и паролю на этом телефоне.")
            !hasPin -> NoticeBox("PIN-код не установлен. Войдите по email и паролю.")
            else -> {
                HintText("Введите PIN-код")
                // Filled dots equal the typed digits: with two digits entered it reads ● ● ○ ○.
                Text((0 until 4).joinToString(" ") { if (it < pin.length) "●" else "○" }, color = p.text, fontSize = 28.sp)
                message?.let { NoticeBox(it, true) }
                // Each string is one keypad row; in the last row the space becomes the fingerprint
                // key or an empty cell, followed by 0 and then backspace.
                listOf("123", "456", "789", " 0<").forEach { row ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        row.forEach { key ->
                            when {
                                key.isDigit() -> ActionButton(key.toString(), { enter(key) }, Modifier.weight(1f), primary = false)
                                key == '<' -> ActionButton("⌫", { pin = pin.dropLast(1) }, Modifier.weight(1f), primary = false, enabled = pin.isNotEmpty())
                                // Reached only by the space key, since digits and '<' match
                                // earlier; the key also needs biometrics enabled and no
                                // unavailability reason.
                                biometric && sensor == null -> Box(
                                    Modifier.weight(1f).heightIn(min = 48.dp).clickable { fingerprint() }
                                        .semantics { contentDescription = "Вход по отпечатку пальца" },
                                    contentAlignment = Alignment.Center,
                                ) { FingerprintGlyph(p.primary) }
                                else -> Box(Modifier.weight(1f))
                            }
                        }
                    }
                }
                // Non-null only when biometrics are enabled but the phone cannot use them, so the
                // text explains why the key is missing.
                sensor?.let { HintText("$it Войдите по PIN-коду.") }
            }
        }
        // Kept outside the when, so password sign-in is offered in every state, including lockout.
        TextButton(onPasswordSignIn) { Text("Войти по email и паролю") }
    }
}
