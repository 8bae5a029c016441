package ru.alranix.light.shared

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// The section of the backup settings screen with the automatic-copy switch, the destination choice,
// and the notice and hint texts.
// Used here and declared elsewhere in this file:
//   private fun autoPlace(options: AutomaticBackupOptions): String
//   saveAutomatic (by name only)
@Composable
private fun ColumnScope.SectionContent(
    folder: FolderCopies?,
    folderName: String,
    automatic: Boolean,
    linked: Boolean,
    autoOptions: MutableState<AutomaticBackupOptions>,
    service: BackupServices,
    hasSavedPassword: Boolean,
    failure: BackupFailure?,
    busy: MutableState<Boolean>,
    changes: MutableIntState,
    message: MutableState<String?>,
    messageIsError: MutableState<Boolean>,
    usePassword: MutableState<Boolean>,
) {
    // A folder object without a name does not count as chosen.
    val hasFolder = folder != null && folderName.isNotEmpty()

    // Stays enabled while automatic copies are on, even with no destination, so they can always be
    // turned off.
    SwitchRow(
        if (folder == null) "Сохранять копию на Яндекс Диск автоматически" else "Сохранять копию автоматически",
        automatic,
        !busy.value && (linked || hasFolder || automatic),
        "Раз в день: при открытии приложения, если сегодня копии ещё не было",
    ) { value ->
        applyAutomaticValue(hasFolder, linked, autoOptions, service, changes, message, messageIsError, value)
    }

    // Shown when a folder is chosen, or when the folder copy is already selected so it can be
    // moved off a folder that is now missing.
    if (folder != null && (hasFolder || autoOptions.value.phone)) {
        ChoiceField(
            "Куда",
            autoPlace(autoOptions.value),
            listOf("YANDEX", "PHONE", "BOTH"),
            enabled = !busy.value,
            optionTitle = { place ->
                when (place) {
                    "PHONE" -> "В папку на компьютере"
                    "BOTH" -> "И в папку, и на Яндекс Диск"
                    else -> "На Яндекс Диск"
                }
            }
        ) { place ->
            // "YANDEX" turns the folder copy off, "PHONE" turns the Yandex Disk copy off, "BOTH" keeps both.
            val next = autoOptions.value.copy(
                yandex = place != "PHONE", phone = place != "YANDEX"
            )
            saveAutomatic(service, autoOptions, changes, message, messageIsError, next)
        }
    }

    // This check and the folder check below are independent, so both notices can show at once.
    if (automatic && autoOptions.value.yandex && !linked) {
        NoticeBox("Яндекс Диск не подключён: копия на Диск не создаётся.", isError = true)
    }
    if (automatic && autoOptions.value.phone && !hasFolder) {
        NoticeBox("Папка копий не выбрана: копия в папку не создаётся.", isError = true)
    }
    // The password notice is shown only when at least one destination is available.
    if (!linked && !hasFolder) {
        HintText(
            if (folder == null) "Сначала подключите Яндекс Диск."
            else "Сначала подключите Яндекс Диск или выберите папку на компьютере."
        )
    } else if (automatic && usePassword.value && !hasSavedPassword) {
        NoticeBox(
            "Сохраните пароль резервных копий: без него автоматическая копия не создаётся.",
            isError = true
        )
    }
    failure?.let { NoticeBox(backupFailureText(it), isError = true) }
    HintText("Браузер не делает копии, пока приложение закрыто: копия создаётся, когда вы его " +
        "открываете. При ошибке следующая попытка — не раньше чем через час.")
}

private fun applyAutomaticValue(
    hasFolder: Boolean,
    linked: Boolean,
    autoOptions: MutableState<AutomaticBackupOptions>,
    service: BackupServices,
    changes: MutableIntState,
    message: MutableState<String?>,
    messageIsError: MutableState<Boolean>,
    value: Boolean,
) {
    // Point the copy at a destination that exists: Yandex Disk when no folder is chosen, the folder
    // when Yandex Disk is not linked, Yandex Disk when nothing is selected yet.
    val place = if (!hasFolder) {
        // This branch wins when neither destination exists, so turning the switch off then still
        // rewrites the destination to Yandex Disk only.
        autoOptions.value.copy(phone = false, yandex = true)
    } else if (!linked) {
        autoOptions.value.copy(phone = true, yandex = false)
    } else if (!autoOptions.value.phone && !autoOptions.value.yandex) {
        autoOptions.value.copy(yandex = true)
    } else autoOptions.value
    // Destinations are corrected for both values of the switch, not only when it is turned on.
    saveAutomatic(service, autoOptions, changes, message, messageIsError, place.copy(enabled = value))
}
