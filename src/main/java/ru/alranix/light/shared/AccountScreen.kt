/*
 * Builds the account screen from remembered flags. Each button only sets a flag, and the dialogs
 * drawn after the column read those flags and clear them when closed. The wipe flag swaps the
 * whole screen for the local data wipe screen until that screen calls back. The write-permission
 * card is shown only when the services supply an access status, and its hints and buttons follow
 * that status.
 */
package ru.alranix.light.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * «Аккаунт»: вошедший email и выход, тариф и промокод, согласия на рассылки, право записи от
 * проверки лицензии (с восстановлением установки, когда сервер его предлагает [canRecover], и
 * переносом лицензии), удаление данных с телефона и удаление аккаунта. [onDeleted] вызывается после
 * подтверждённого удаления аккаунта, [onSignOut] — после подтверждённого выхода.
 */
@Composable
fun AccountScreen(email: String, onBack: () -> Unit, onSignOut: () -> Unit, onDeleted: () -> Unit, canRecover: Boolean = false) {
    val services = LocalAppServices.current
    var wipe by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    var signingOut by remember { mutableStateOf(false) }
    // null: no dialog; false: installation recovery; true: licence release.
    var release by remember { mutableStateOf<Boolean?>(null) }
    // Returning early replaces this screen. The callback clears wipe, which brings the account
    // screen back.
    if (wipe) return LocalDataWipeScreen(email) { wipe = false }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        BackLink("Ещё", onBack)
        Text("Аккаунт", color = navy, fontSize = if (largeUi) 24.sp else 22.sp, fontWeight = FontWeight.Bold)
        SectionCard("Вход выполнен", AppIcons.person) {
            Text(email, color = palette().text, fontSize = if (largeUi) 17.sp else 15.sp)
            ActionButton("Выйти из аккаунта", { signingOut = true }, Modifier.fillMaxWidth(), false)
        }
        SectionCard("Тариф", AppIcons.tag) { AccountPlanFields() }
        SectionCard("Рассылки", AppIcons.mail) { AccountConsentFields() }
        // Hidden when accessStatus is absent or returns null. The status is read again on each
        // recomposition.
        services.accessStatus?.invoke()?.let { status ->
            SectionCard("Право записи", AppIcons.lock) {
                HintText(status.linkHint)
                // The notice is styled as an error when writing is not allowed.
                NoticeBox(status.writeHint, !status.canWrite)
                // Recovery opens the dialog with false. Transfer, offered only while writing is
                // allowed, opens it with true.
                if (canRecover) ActionButton("Восстановить право записи", { release = false }, Modifier.fillMaxWidth())
                if (status.canWrite) ActionButton("Перенести лицензию на другое устройство", { release = true }, Modifier.fillMaxWidth(), false)
            }
        }
        SectionCard("Удаление", AppIcons.delete) {
            ActionButton("Удалить данные с телефона", { wipe = true }, Modifier.fillMaxWidth(), false)
            ActionButton("Удалить аккаунт", { deleting = true }, Modifier.fillMaxWidth(), false)
        }
    }
    // The dialogs come after the column so they draw over it, and closing one resets its flag.
    release?.let { InstallationRecoveryDialog(services, { release = null }, it) }
    // The flag is cleared before onDeleted runs, so the dialog closes even if the screen stays.
    if (deleting) AccountDeletionDialog(email, { deleting = false }) { deleting = false; onDeleted() }
    // Confirming clears signingOut before calling onSignOut, and cancelling only clears it.
    if (signingOut) ConfirmDialog("Выйти из аккаунта $email?", { signingOut = false; onSignOut() }, { signingOut = false })
}
