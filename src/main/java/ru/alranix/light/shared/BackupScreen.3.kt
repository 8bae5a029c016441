package ru.alranix.light.shared

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Settings for automatic backups. Every control saves through saveAutomatic straight away, so
 * there is no separate save step.
 */
@Composable
private fun ColumnScope.backupSettingsSection(
    automatic: MutableState<AutomaticBackupOptions>,
    service: BackupServices,
    palette: AppPalette,
    busy: MutableState<Boolean>,
    autoMessage: MutableState<String>,
    message: MutableState<String>,
) {
    SwitchRow(
        title = "Делать копии автоматически",
        checked = automaticOptions(automatic).enabled,
        enabled = !isBusy(busy)
    ) {
        // Each change copies the current options and alters one field, so the other settings keep
        // their values.
        saveAutomatic(service, automatic, autoMessage, automaticOptions(automatic).copy(enabled = it))
    }

    if (automaticOptions(automatic).enabled) {
        Text("КОГДА", color = palette.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        // Both "when" rows read one flag, so only one can be checked. Daily false means a copy on
        // the first successful login of the day.
        OptionRow(
            title = "При первом успешном входе за день",
            checked = !automaticOptions(automatic).daily,
            enabled = !isBusy(busy)
        ) { saveAutomatic(service, automatic, autoMessage, automaticOptions(automatic).copy(daily = false)) }
        OptionRow(
            title = "Ежедневно в выбранное время",
            checked = automaticOptions(automatic).daily,
            enabled = !isBusy(busy)
        ) { saveAutomatic(service, automatic, autoMessage, automaticOptions(automatic).copy(daily = true)) }
        if (automaticOptions(automatic).daily) {
            OrderTimeField(
                label = "Время автоматической копии",
                value = automaticOptions(automatic).time
            ) { saveAutomatic(service, automatic, autoMessage, automaticOptions(automatic).copy(time = it)) }
        }

        Text("КУДА", color = palette.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        // The three destination rows map to flag pairs. When phone is false, the copy goes to
        // Yandex Disk only, whatever yandex holds. When phone is true, yandex picks folder alone
        // or folder plus disk, so exactly one row is checked.
        OptionRow(
            title = "Личный Яндекс Диск",
            checked = !automaticOptions(automatic).phone,
            enabled = !isBusy(busy)
        ) { saveAutomatic(service, automatic, autoMessage, automaticOptions(automatic).copy(phone = false, yandex = true)) }
        OptionRow(
            title = "Папка телефона",
            checked = automaticOptions(automatic).phone && !automaticOptions(automatic).yandex,
            enabled = !isBusy(busy)
        ) { saveAutomatic(service, automatic, autoMessage, automaticOptions(automatic).copy(phone = true, yandex = false)) }
        OptionRow(
            title = "И в папку телефона, и на Яндекс Диск",
            checked = automaticOptions(automatic).phone && automaticOptions(automatic).yandex,
            enabled = !isBusy(busy)
        ) { saveAutomatic(service, automatic, autoMessage, automaticOptions(automatic).copy(phone = true, yandex = true)) }

        if (automaticOptions(automatic).phone) {
            HintText(
                text = if (automaticOptions(automatic).folder.isBlank()) {
                    "Папка не выбрана"
                } else {
                    val label = backupFolderLabel(automaticOptions(automatic).folder)
                    "Папка: $label — та же, что для ручных копий"
                }
            )
            ActionButton(
                "Выбрать папку телефона",
                {
                    // Controls stay disabled until the chooser reports back, since busy is cleared
                    // only in the callback.
                    setBusy(busy, true)
                    service.chooseBackupFolder { result ->
                        setBusy(busy, false)
                        result.onSuccess {
                            // The service stores the chosen folder itself; take it from its saved options.
                            saveAutomatic(service, automatic, autoMessage, automaticOptions(automatic).copy(folder = service.automatic().folder))
                        }
                        // On success the exception is null, so this clears any earlier error text.
                        setMessage(message, result.exceptionOrNull()?.message.orEmpty())
                    }
                },
                Modifier.fillMaxWidth(),
                false,
                !isBusy(busy)
            )
        }
        HintText("Копия создаётся в фоне, если сегодня ещё нет успешной копии. После ошибки попытка повторяется позже. Android может задерживать выполнение.")
    }

    // A save result replaces the default hint.
    if (autoMessageText(autoMessage).isNotBlank()) {
        NoticeBox(autoMessageText(autoMessage), true)
    } else {
        HintText("Изменения сохраняются сразу.")
    }
}
