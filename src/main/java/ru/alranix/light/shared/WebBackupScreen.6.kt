package ru.alranix.light.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun ColumnScope.webBackupSectionContent(
    folderName: String,
    folder: FolderCopies,
    p: AppPalette,
    automatic: Boolean,
    service: BackupServices,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    messageIsError: MutableState<Boolean>,
    changes: MutableIntState,
    folderAccess: MutableState<String>,
    autoOptions: MutableState<AutomaticBackupOptions>,
    usePassword: MutableState<Boolean>,
    editingPassword: MutableState<Boolean>,
    password: MutableState<String>,
    repeated: MutableState<String>,
) {
    // With no folder chosen, only the picker is shown. Keying remember on folder keeps the same
    // callback across recompositions.
    if (folderName.isEmpty()) {
        ActionButton(
            "Выбрать папку для копий",
            remember(folder) { { chooseCopiesFolder(folder, busy, message, messageIsError, changes) } },
            Modifier.fillMaxWidth(),
            enabled = !busy.value,
        )
        HintText("Копии и фото сохраняются в выбранную папку, как в папку телефона в Android-приложении. Выберите папку на диске, который не пропадёт вместе с браузером, — например, синхронизируемую с облаком или на флешке.")
    } else {
        Text("Папка копий: $folderName", color = p.text, fontSize = if (largeUi) 16.sp else 14.sp, fontWeight = FontWeight.SemiBold)
        // The notice's flag is true only when automatic copying is on and autoOptions.value.phone
        // is set.
        if (folderAccess.value == "prompt") {
            // Браузер требует заново подтвердить доступ к выбранной папке.
            NoticeBox(
                "Браузер просит снова разрешить доступ к папке. Пока доступа нет, автоматическая копия в папку не создаётся.",
                automatic && autoOptions.value.phone,
            )
            ActionButton(
                "Разрешить доступ к папке",
                remember(folder) { { grantFolderAccess(folder, busy, message, messageIsError, changes) } },
                Modifier.fillMaxWidth(),
                enabled = !busy.value,
            )
        }
        // The save button stops being the primary one while access still has to be granted, so the
        // grant button stands out.
        ActionButton(
            "Сохранить в папку",
            remember(service, folder, folderName) {
                {
                    // withPassword runs first with the password state, and saveToFolder runs
                    // inside its block.
                    withPassword(usePassword, editingPassword, password, message, messageIsError, service, repeated, busy, changes) {
                        saveToFolder(folder, service, usePassword, message, messageIsError, busy, changes, folderName)
                    }
                }
            },
            Modifier.fillMaxWidth(),
            primary = folderAccess.value != "prompt",
            enabled = !busy.value,
        )
        HintText("Данные — каждый раз, фото — один раз в папку «photos» рядом с копиями. В папке остаются только последние копии (см. «Хранение»).")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            TextButton(onClick = remember(folder) { { relinkFolder(folder, busy, message, messageIsError, changes) } }, enabled = !busy.value) {
                Text("Выбрать другую папку")
            }
            TextButton(
                onClick = remember(folder) {
                    {
                        // changes is bumped on success and on failure alike, so the screen
                        // re-reads the folder state. A message is shown only on success.
                        folder.forget { result ->
                            changes.intValue += 1
                            if (result.isSuccess) say(message, messageIsError, "Папка забыта. Файлы в ней остались", false)
                        }
                    }
                },
                enabled = !busy.value,
            ) {
                Text("Забыть папку")
            }
        }
        HintText("Если выбрать другую папку, фото, которых уже нет на этом устройстве, останутся в прежней — перенесите её содержимое вручную.")
    }
}
