/*
 * Shows the security settings. A lock card has three switches; each writes a changed copy of
 * SecuritySettings through LocalAppServices. A PIN card sets, changes or removes a 4-digit PIN
 * through LocalAccessSecurity and turns fingerprint sign-in on or off. Changing or removing an
 * existing PIN first checks the current PIN through AuthenticationAttemptLimiter: a refusal blocks
 * the action and is shown as an error, while success clears the counter. After every stored change
 * the PIN fields are emptied and the PIN and fingerprint flags are read back from the security
 * object.
 */
package ru.alranix.light.shared

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import ru.alranix.light.security.AuthenticationAttemptLimiter
import ru.alranix.light.security.LocalAccessSecurity

@Composable
fun SecuritySettingsScreen() {
    val services = LocalAppServices.current
    // Read once when the screen enters composition. Changes saved elsewhere afterwards are not
    // reloaded here.
    var settings by remember { mutableStateOf(services.securitySettings()) }
    // The local state is set before the value is persisted, so the switch redraws at once with the
    // new value.
    fun save(value: SecuritySettings) {
        settings = value
        services.saveSecuritySettings(value)
    }
    SectionCard("Блокировка", AppIcons.lock) {
        SwitchRow("Блокировать приложение при сворачивании", settings.lockOnBackground) {
            // Each toggle copies the current settings, so changing one switch keeps the other two
            // values.
            save(settings.copy(lockOnBackground = it))
        }
        SwitchRow("Блокировать приложение при выключении экрана", settings.lockOnScreenOff) {
            save(settings.copy(lockOnScreenOff = it))
        }
        SwitchRow("Не показывать содержимое на экране недавних приложений", settings.hideRecents) {
            save(settings.copy(hideRecents = it))
        }
    }
    PinSettings()
}

/** PIN-код для экрана блокировки (установить, сменить, удалить) и вход по отпечатку пальца. */
@Composable
private fun PinSettings() {
    val context = LocalContext.current
    val security = remember { LocalAccessSecurity(context) }
    val limiter = remember { AuthenticationAttemptLimiter(context) }
    // A non-null text is shown as the switch's subtitle. While fingerprint sign-in is off, a
    // non-null text also keeps the switch disabled.
    val sensor = remember { biometricUnavailable(context) }
    var hasPin by remember { mutableStateOf(security.hasPin()) }
    var biometric by remember { mutableStateOf(security.isBiometricEnabled()) }
    var current by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }
    // Holds the text with an error flag. True draws the notice as an error; done() always passes
    // false.
    var message by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // Keeps only ASCII digits and at most four of them, e.g. "12a345" becomes "1234".
    fun digits(value: String) = value.filter { it in '0'..'9' }.take(4)
    fun done(text: String) {
        current = ""
        pin = ""
        repeat = ""
        // Both flags are read back from security instead of being set directly, so the card shows
        // what was stored, including any change to fingerprint sign-in.
        hasPin = security.hasPin()
        biometric = security.isBiometricEnabled()
        message = text to false
    }
    // The current PIN is checked as on the lock screen, under the same attempt limits.
    fun currentPinAccepted(): Boolean {
        // A lockout from check() refuses without looking at the PIN. Otherwise a wrong PIN records
        // a failure and its returned text becomes the refusal.
        val refusal = limiter.check(AuthenticationAttemptLimiter.Method.Pin)
            ?: if (security.verifyPin(current)) null else limiter.recordFailure(AuthenticationAttemptLimiter.Method.Pin)
        // Only an accepted PIN resets the Pin counter. A refusal is shown as an error message.
        if (refusal == null) limiter.clear(AuthenticationAttemptLimiter.Method.Pin) else message = refusal to true
        return refusal == null
    }
    SectionCard("PIN-код", AppIcons.lock) {
        HintText(if (hasPin) "PIN-код установлен: он открывает заблокированное приложение." else "Установите PIN-код из 4 цифр, чтобы открывать заблокированное приложение.")
        if (hasPin) AppTextField(current, { current = digits(it) }, "Текущий PIN-код", masked = true)
        AppTextField(pin, { pin = digits(it) }, "Новый PIN-код", masked = true)
        AppTextField(repeat, { repeat = digits(it) }, "Повторите PIN-код", masked = true)
        ActionButton(if (hasPin) "Сменить PIN-код" else "Установить PIN-код", {
            when {
                // The mismatch test comes first, so mistyped new PINs never spend an attempt.
                // Without an existing PIN, currentPinAccepted() is skipped entirely.
                pin != repeat -> message = "PIN-коды не совпадают." to true
                !hasPin || currentPinAccepted() -> {
                    security.setPin(pin)
                    done("PIN-код сохранён.")
                }
            }
        }, Modifier.fillMaxWidth(), enabled = pin.length == 4 && repeat.length == 4 && (!hasPin || current.length == 4))
        if (hasPin) {
            ActionButton("Удалить PIN-код", {
                if (currentPinAccepted()) {
                    security.disablePin()
                    done("PIN-код удалён.")
                }
            }, Modifier.fillMaxWidth(), primary = false, enabled = current.length == 4)
        }
        message?.let { (text, error) -> NoticeBox(text, error) }
        // The switch needs a PIN. When the sensor text is present, it can only be turned off.
        SwitchRow(
            "Вход по отпечатку пальца",
            biometric,
            enabled = hasPin && (sensor == null || biometric),
            subtitle = if (!hasPin) "Сначала установите PIN-код." else sensor,
        ) {
            security.setBiometricEnabled(it)
            // Read back after the write, so the switch shows the stored value rather than the
            // requested one.
            biometric = security.isBiometricEnabled()
        }
    }
}
