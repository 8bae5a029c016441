package ru.alranix.light.shared

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

// Asks for access to the copies folder; a refusal is shown as an error message.
private fun requestFolderAccess(
    folder: FolderCopies,
    busyState: MutableState<Boolean>,
    messageState: MutableState<String>,
    messageIsErrorState: MutableState<Boolean>,
    changesState: MutableIntState
) {
    // Buttons below are enabled only while this is false, so the user cannot start another action
    // until the answer arrives.
    busyState.value = true
    // Clears any earlier message so a previous error does not stay on screen while access is being
    // asked for.
    say(messageState, messageIsErrorState, "", false)
    folder.allow { result ->
        busyState.value = false
        // Every answer, granted or refused, bumps this counter, so anything reading it recomposes
        // and sees the folder's new access state.
        changesState.intValue += 1
        result.onFailure { error ->
            say(messageState, messageIsErrorState, error.message ?: "Доступ не разрешён", true)
        }
    }
}

/**
 * Composables are named in PascalCase, which the function-naming check would flag.
 */
@Suppress("FunctionName")
@Composable
private fun ColumnScope.RestoreSections(
    service: BackupServices,
    linked: Boolean,
    folder: FolderCopies?,
    folderName: String,
    busyState: MutableState<Boolean>,
    messageState: MutableState<String>,
    messageIsErrorState: MutableState<Boolean>,
    copiesInFolderState: MutableState<List<CloudBackup>?>,
    copiesState: MutableState<List<CloudBackup>?>,
    folderChangesState: MutableIntState,
    restorePasswordState: MutableState<String>,
    pickedState: MutableState<PickedBackup?>
) {
    HintText("Восстановление заменяет все текущие данные данными из копии. Перед восстановлением сохраните свежую копию.")
    // Needs a linked account as well as no running action.
    ActionButton(
        "С Яндекс Диска",
        remember(service) {
            // Rebuilt only when the service changes; the state holders are captured as they are.
            yandexSyncAction(
                service = service,
                busyState = busyState,
                messageState = messageState,
                messageIsErrorState = messageIsErrorState,
                copiesInFolderState = copiesInFolderState,
                copiesState = copiesState
            )
        },
        Modifier.fillMaxWidth(),
        false,
        enabled = !busyState.value && linked
    )
    // The same condition picks the photo hint below, so the folder is mentioned only when this
    // button is shown.
    if (folder != null && folderName.isNotEmpty()) {
        ActionButton(
            "Из папки на компьютере",
            remember(folder) {
                folderCopyAction(
                    folder = folder,
                    busyState = busyState,
                    messageState = messageState,
                    messageIsErrorState = messageIsErrorState,
                    folderChangesState = folderChangesState,
                    copiesInFolderState = copiesInFolderState,
                    copiesState = copiesState
                )
            },
            Modifier.fillMaxWidth(),
            false,
            enabled = !busyState.value
        )
    }
    ActionButton(
        "Из файла копии",
        remember(service) {
            fileCopyAction(
                service = service,
                busyState = busyState,
                messageState = messageState,
                messageIsErrorState = messageIsErrorState,
                restorePasswordState = restorePasswordState,
                pickedState = pickedState
            )
        },
        Modifier.fillMaxWidth(),
        false,
        enabled = !busyState.value
    )
    HintText(
        if (folder != null && folderName.isNotEmpty()) {
            "Фото берутся с этого устройства, а которых нет — из папки копий, затем с Яндекс Диска, если он подключён."
        } else {
            "Фото берутся с этого устройства, а которых нет — с Яндекс Диска, если он подключён."
        }
    )
    HintText("Копии Android-приложения того же аккаунта тоже подходят: на Яндекс Диске они в общем списке, файл копии можно выбрать здесь.")
}
