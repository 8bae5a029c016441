package ru.alranix.light.shared

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Switches that control whether new photos are added to the backup copy.
@Composable
private fun ColumnScope.PhotoSection(
    folder: FolderCopies?,
    service: BackupServices,
    photosDelegate: MutableState<PhotoBackupChoice>,
    busyDelegate: MutableState<Boolean>,
    messageDelegate: MutableState<String>,
    messageIsErrorDelegate: MutableState<Boolean>,
) {
    val photos = photoChoice(photosDelegate)
    // While busy, every switch and the day choice are disabled, but their current values are still
    // displayed.
    val busy = isBusy(busyDelegate)
    // A folder copy changes only the wording here, never which switches are shown.
    val folderCopy = folder != null
    // The callback reads photoChoice(photosDelegate) again instead of using the captured photos,
    // so each change starts from the current choice rather than the one from this composition.
    SwitchRow(
        title = "Сохранять фото",
        checked = photos.enabled,
        enabled = !busy,
        subtitle = if (folderCopy) {
            "Выключено — новые фото в копию (на Диск и в папку) не добавляются, уже сохранённые остаются"
        } else {
            "Выключено — новые фото на Диск не добавляются, уже сохранённые остаются"
        },
        onCheckedChange = { checked ->
            savePhotos(
                service,
                photosDelegate,
                messageDelegate,
                messageIsErrorDelegate,
                photoChoice(photosDelegate).copy(enabled = checked),
            )
        },
    )
    // Hiding the year switch when saving is off does not reset currentYearOnly, so it comes back
    // as it was when saving is switched on again.
    if (photos.enabled) {
        SwitchRow(
            title = "Сохранять фото только текущего года",
            checked = photos.currentYearOnly,
            enabled = !busy,
            subtitle = "Добавляются только фото этого года; уже сохранённые остаются",
            onCheckedChange = { checked ->
                savePhotos(
                    service,
                    photosDelegate,
                    messageDelegate,
                    messageIsErrorDelegate,
                    photoChoice(photosDelegate).copy(currentYearOnly = checked),
                )
            },
        )
    }
    HintText(
        if (folderCopy) {
            "Фото, удалённое из наряда (или вместе с нарядом), удаляется из копии через 30 дней."
        } else {
            "Фото, удалённое из наряда (или вместе с нарядом), удаляется с Диска через 30 дней."
        },
    )
}

// Settings for removing photos of finished orders from the device.
@Composable
private fun ColumnScope.CleanupSection(
    folder: FolderCopies?,
    service: BackupServices,
    photosDelegate: MutableState<PhotoBackupChoice>,
    busyDelegate: MutableState<Boolean>,
    messageDelegate: MutableState<String>,
    messageIsErrorDelegate: MutableState<Boolean>,
) {
    val photos = photoChoice(photosDelegate)
    val busy = isBusy(busyDelegate)
    val days = photos.cleanupDays
    val folderCopy = folder != null
    SwitchRow(
        title = "Удалять фото завершённых нарядов",
        checked = photos.cleanupEnabled,
        enabled = !busy,
        subtitle = if (folderCopy) {
            "С устройства удаляются только фото, которые уже есть в копии — на Яндекс Диске или в папке. В наряде остаётся пометка"
        } else {
            "С устройства удаляются только фото, которые уже есть на Яндекс Диске. В наряде остаётся пометка"
        },
        onCheckedChange = { checked ->
            savePhotos(
                service,
                photosDelegate,
                messageDelegate,
                messageIsErrorDelegate,
                photoChoice(photosDelegate).copy(cleanupEnabled = checked),
            )
        },
    )
    // The day choice and hints appear only while cleanup is on. cleanupDays keeps its value when
    // cleanup is off.
    if (photos.cleanupEnabled) {
        // The options are the PHOTO_CLEANUP_DAYS numbers as text, and the chosen text is parsed
        // back with toInt() when saved.
        ChoiceField(
            label = "Через сколько дней после завершения",
            value = days.toString(),
            options = PHOTO_CLEANUP_DAYS.map(Int::toString),
            enabled = !busy,
            onSelected = { value ->
                savePhotos(
                    service,
                    photosDelegate,
                    messageDelegate,
                    messageIsErrorDelegate,
                    photoChoice(photosDelegate).copy(cleanupDays = value.toInt()),
                )
            },
            optionTitle = { photoCleanupTitle(it.toInt()) },
        )
        // With saving off and cleanup on, only photos backed up earlier can be removed, so this
        // case is shown as an error. The year notice is reached only while saving is on.
        if (!photos.enabled) {
            NoticeBox(
                "Фото не сохраняются на Диск: новые фото останутся на устройстве. " +
                    "Удаляются только сохранённые раньше.",
                isError = true,
            )
        } else if (photos.currentYearOnly) {
            NoticeBox(
                "На Диск сохраняются только фото этого года: более старые, которых нет на Диске, " +
                    "останутся на устройстве.",
            )
        }
        HintText(
            if (folderCopy) {
                "Удаление — после очередной копии на Яндекс Диск или в папку. " +
                    "Если наряд вернули в работу, его фото не удаляются. Удалённые с устройства фото " +
                    "остаются в копии, их можно открыть из наряда, пока папка доступна или Диск подключён."
            } else {
                "Удаление — после очередной копии на Яндекс Диск. Если наряд вернули в работу, " +
                    "его фото не удаляются. Удалённые с устройства фото остаются на Диске, их можно " +
                    "открыть из наряда, пока Диск подключён."
            },
        )
    }
}
