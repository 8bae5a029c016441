/*
 * Shows one authentication screen that moves between sign-in, registration, password recovery and
 * password reset, with an overlay step for the e-mail code. The caller supplies the network
 * actions as callbacks. Every request starts with start(), which marks the screen busy and clears
 * messages, and reports back through finish(). finish() clears busy and either shows the error
 * text or runs the success step. switchTo() is the single way to change mode and resets the
 * per-step fields. A MailedLink arriving through LaunchedEffect picks the reset or sign-in mode
 * and shows its outcome.
 */
package ru.alranix.light.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Selects the title, the hint, and the fields and buttons shown.
 */
private enum class AuthenticationMode { SignIn, Registration, PasswordRecovery, PasswordReset }

/**
 * A link from the server's letters opened in the app: a password reset's [resetToken], which asks for the new
 * password, or the [outcome] of an e-mail confirmation, shown on the sign-in screen.
 */
class MailedLink(val resetToken: String? = null, val outcome: Result<String>? = null)

/**
 * Вход по email и паролю, регистрация с подтверждением почты кодом из письма
 * (AppServices.verifyEmailCode, затем вход), запрос письма для восстановления пароля и новый пароль
 * по ссылке из письма ([link], [completePasswordReset]).
 * Ошибки показываются текстом сервера авторизации.
 */
@Composable
fun SignInScreen(
    signIn: (email: String, password: String, remember: Boolean, (Result<Unit>) -> Unit) -> Unit,
    register: (email: String, password: String, consents: MailingConsents, (Result<Unit>) -> Unit) -> Unit,
    resendCode: (email: String, (Result<Unit>) -> Unit) -> Unit,
    requestPasswordReset: (email: String, (Result<Unit>) -> Unit) -> Unit,
    link: MailedLink? = null,
    completePasswordReset: (token: String, password: String, (Result<Unit>) -> Unit) -> Unit = { _, _, _ -> },
) {
    // Used only for the e-mail code check.
    val services = LocalAppServices.current
    val p = palette()
    var mode by remember { mutableStateOf(AuthenticationMode.SignIn) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    // Passed to signIn as its remember flag; the switch is shown only in sign-in mode.
    var rememberSession by remember { mutableStateOf(true) }
    var consents by remember { mutableStateOf(MailingConsents()) }
    // The code step follows a registration (or "the code is already mailed") until the mode changes.
    var codeStep by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }

    // Called just before each request. The cleared texts make a new result replace any old one.
    fun start() {
        busy = true
        message = null
        notice = null
    }

    // busy is cleared before onSuccess runs, so a success step can start the next request. For
    // example, confirmCode() goes straight into signInNow().
    fun finish(result: Result<Unit>, onSuccess: () -> Unit = {}) {
        busy = false
        result.onSuccess { onSuccess() }.onFailure { message = it.message ?: "Не удалось выполнить запрос" }
    }

    fun switchTo(next: AuthenticationMode) {
        // The reset link's step starts with empty password fields and carries its new password into no other step.
        if (AuthenticationMode.PasswordReset in listOf(mode, next)) { password = ""; confirmation = "" }
        // Every switch also leaves the code step and clears both texts, so a success notice must
        // be set after switchTo.
        mode = next
        codeStep = false
        code = ""
        message = null
        notice = null
    }

    fun signInNow() {
        start()
        signIn(email.trim(), password, rememberSession) { finish(it) }
    }

    // Length is checked before the match. For example, "1234567" typed twice reports the length,
    // and "12345678" against "12345679" reports the mismatch.
    fun passwordProblem() = when {
        password.length < 8 -> "Пароль должен быть не короче 8 символов."
        password != confirmation -> "Пароли не совпадают."
        else -> null
    }

    fun registerNow() {
        // A local problem is shown without start(), so no request is sent and busy stays false.
        message = passwordProblem()
        if (message != null) return
        start()
        register(email.trim(), password, consents) { result ->
            finish(result) {
                // Entering the code step locks the e-mail field, so the code is checked for the
                // address that was registered.
                codeStep = true
                code = ""
            }
        }
    }

    // A confirmed e-mail signs in at once with the same e-mail and password.
    fun confirmCode() {
        start()
        // The password goes along with the code, and the same e-mail and password are then used to
        // sign in.
        services.verifyEmailCode(email.trim(), code, password) { result -> finish(result) { signInNow() } }
    }

    // The new password from a reset link; a spent link is refused by the server with its message.
    fun resetNow() {
        message = passwordProblem()
        if (message != null) return
        start()
        // The token comes from the link that set this mode.
        completePasswordReset(link?.resetToken.orEmpty(), password) { result ->
            finish(result) {
                switchTo(AuthenticationMode.SignIn)
                // Set after switchTo, which would otherwise clear it.
                notice = "Пароль изменён. Войдите с новым паролем."
            }
        }
    }

    // MailedLink does not override equals, so every new link instance reruns this effect, even
    // with the same fields.
    LaunchedEffect(link) {
        if (link == null) return@LaunchedEffect
        switchTo(if (link.resetToken != null) AuthenticationMode.PasswordReset else AuthenticationMode.SignIn)
        // A successful outcome's text is shown as a success notice; a failure's message is shown
        // as an error.
        link.outcome?.onSuccess { notice = it }?.onFailure { message = it.message }
    }

    // Back returns to sign-in from any other mode, but not while a request is running.
    PlatformBackHandler(mode != AuthenticationMode.SignIn && !busy) { switchTo(AuthenticationMode.SignIn) }
    Column(
        Modifier.fillMaxSize().background(p.bg).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (mode != AuthenticationMode.SignIn) BackLink("Вход", { switchTo(AuthenticationMode.SignIn) }, !busy)
        Text(
            when (mode) {
                AuthenticationMode.SignIn -> "Вход"
                AuthenticationMode.Registration -> "Регистрация"
                AuthenticationMode.PasswordRecovery -> "Восстановление пароля"
                AuthenticationMode.PasswordReset -> "Новый пароль"
            },
            color = navy,
            fontSize = if (largeUi) 26.sp else 24.sp,
            fontWeight = FontWeight.Bold,
        )
        HintText(
            when (mode) {
                AuthenticationMode.SignIn -> "Войдите в аккаунт по email и паролю."
                AuthenticationMode.Registration -> "Создайте аккаунт: на почту придёт код подтверждения."
                AuthenticationMode.PasswordRecovery -> "Пришлём на почту ссылку для смены пароля."
                AuthenticationMode.PasswordReset -> "Задайте новый пароль и повторите его."
            },
        )
        // Editing the e-mail clears the error. The field is locked during a request and during the
        // code step.
        OutlinedTextField(
            email,
            {
                email = it
                message = null
            },
            Modifier.fillMaxWidth(),
            enabled = !busy && !codeStep,
            label = { Text("Email") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
            colors = fieldColors(),
        )
        if (codeStep) {
            HintText("Код отправлен на ${email.trim()}. Введите 6 цифр из письма.")
            OutlinedTextField(
                code,
                {
                    // Keeps only digits, at most six.
                    code = it.filter { c -> c in '0'..'9' }.take(6)
                    message = null
                },
                Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text("Код из письма") },
                placeholder = { Text("6 цифр") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true,
                colors = fieldColors(),
            )
            // Enabled only with exactly six digits and no request running.
            ActionButton("Подтвердить и войти", { confirmCode() }, Modifier.fillMaxWidth(), enabled = !busy && code.length == 6)
            TextButton({
                // Resending uses the same start/finish path. Success empties the code field and
                // shows where the new code went.
                start()
                resendCode(email.trim()) { result ->
                    finish(result) {
                        code = ""
                        notice = "Новый код отправлен на ${email.trim()}."
                    }
                }
            }, enabled = !busy) { Text("Отправить код снова") }
        } else if (mode == AuthenticationMode.PasswordRecovery) {
            ActionButton("Отправить письмо", {
                start()
                requestPasswordReset(email.trim()) { result ->
                    finish(result) {
                        // The same notice is shown for any successful request, whatever address
                        // was entered.
                        notice = "Если аккаунт с таким email есть, на него отправлено письмо со ссылкой для смены пароля."
                    }
                }
            }, Modifier.fillMaxWidth(), enabled = !busy && email.isNotBlank())
        } else {
            OutlinedTextField(
                password,
                {
                    password = it
                    message = null
                },
                Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text("Пароль") },
                trailingIcon = {
                    IconButton({ showPassword = !showPassword }) {
                        Icon(
                            if (showPassword) AppIcons.visibilityOff else AppIcons.visibility,
                            if (showPassword) "Скрыть пароль" else "Показать пароль",
                        )
                    }
                },
                visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
                colors = fieldColors(),
            )
            // The confirmation field appears only in registration and reset, the modes whose
            // actions call passwordProblem().
            if (mode != AuthenticationMode.SignIn) {
                OutlinedTextField(
                    confirmation,
                    {
                        confirmation = it
                        message = null
                    },
                    Modifier.fillMaxWidth(),
                    enabled = !busy,
                    label = { Text("Повторите пароль") },
                    visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                    colors = fieldColors(),
                )
            }
            if (mode == AuthenticationMode.PasswordReset) {
                // Any non-empty password enables the button; length and match are checked inside
                // resetNow().
                ActionButton("Сохранить пароль", { resetNow() }, Modifier.fillMaxWidth(), enabled = !busy && password.isNotEmpty())
            } else if (mode == AuthenticationMode.Registration) {
                MailingConsentFields(consents, !busy) { consents = it }
                ActionButton("Зарегистрироваться", { registerNow() }, Modifier.fillMaxWidth(), enabled = !busy && email.isNotBlank() && password.isNotEmpty())
                // Goes to the code step without a registration request. The e-mail and password
                // are required because confirmCode sends them.
                TextButton({ codeStep = true; message = null }, enabled = !busy && email.isNotBlank() && password.isNotEmpty()) {
                    Text("Код из письма уже есть")
                }
            } else {
                SwitchRow("Запомнить вход на этом телефоне", rememberSession, !busy, "Нужно для входа по PIN и биометрии после перезагрузки телефона.") {
                    rememberSession = it
                }
                ActionButton("Войти", { signInNow() }, Modifier.fillMaxWidth(), enabled = !busy && email.isNotBlank() && password.isNotEmpty())
                TextButton({ switchTo(AuthenticationMode.PasswordRecovery) }, enabled = !busy) { Text("Забыли пароль?") }
                TextButton({ switchTo(AuthenticationMode.Registration) }, enabled = !busy) { Text("Создать аккаунт") }
            }
        }
        // Shown for as long as a request started by start() has not reached finish().
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        message?.let { NoticeBox(it, true) }
        notice?.let { NoticeBox(it, kind = NoticeKind.Success) }
    }
}
