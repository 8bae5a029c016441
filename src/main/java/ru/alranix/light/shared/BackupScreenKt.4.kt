package ru.alranix.light.shared

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Content of the photo cleanup card: the switch, the delay choice and the notes about what gets removed.
@Composable
private fun ColumnScope.photoSection(
    service: BackupServices,
    photos: MutableState<PhotoBackupChoice>,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    val cleanup = photos.value.cleanupEnabled
    // The lambda reads photos.value when it is invoked, so the copy starts from the current choice
    // rather than the one captured at composition.
    SwitchRow(
        title = "Удалять фото завершённых нарядов",
        checked = cleanup,
        enabled = !busy.value,
        subtitle = "С телефона удаляются только фото, которые уже есть в резервной копии. В наряде остаётся пометка",
        onCheckedChange = remember(service, photos) { { value: Boolean -> savePhotos(service, photos, message, photos.value.copy(cleanupEnabled = value)) } },
    )
    if (photos.value.cleanupEnabled) {
        ChoiceField(
            label = "Через сколько дней после завершения",
            value = photos.value.cleanupDays.toString(),
            options = PHOTO_CLEANUP_DAYS.map { it.toString() },
            enabled = !busy.value,
            optionTitle = remember { { value: String -> photoCleanupTitle(value.toInt()) } },
            onSelected = remember(service, photos) { { value: String -> savePhotos(service, photos, message, photos.value.copy(cleanupDays = value.toInt())) } },
        )
        // When photos are not backed up, cleanup still runs, but only on photos saved earlier, so
        // this notice is flagged.
        if (!photos.value.enabled) {
            NoticeBox("Фото не сохраняются в копию: новые фото останутся на телефоне. Удаляются только сохранённые раньше.", true)
        } else if (photos.value.currentYearOnly) {
            NoticeBox("В копию сохраняются только фото этого года: более старые, которых нет в копии, останутся на телефоне.")
        }
        HintText("Удаление — после очередной резервной копии фото. Если наряд вернули в работу, его фото не удаляются. Удалённые с телефона фото остаются в резервной копии, их можно открыть из наряда.")
    }
}

// Content of the retention card: how many data backups are kept.
@Composable
private fun ColumnScope.retentionSection(
    service: BackupServices,
    retention: MutableState<Int>,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    ChoiceField(
        label = "Хранить",
        value = retention.value.toString(),
        options = service.retentionOptions.map { it.toString() },
        enabled = !busy.value,
        optionTitle = remember { { value: String -> backupCountTitle(value.toInt()) } },
        onSelected = remember(this, service, retention) {
            { selected: String ->
                val value = selected.toInt()
                // Retention state and the success message change only after setRetention returns
                // without throwing. On failure the old count stays selected, and the exception's
                // message is shown, or a fallback text if it has none.
                runCatching { service.setRetention(value) }
                    .onSuccess {
                        retention.value = value
                        message.value = "Количество копий сохранено"
                    }
                    .onFailure { message.value = it.message ?: "Не удалось сохранить количество копий" }
            }
        },
    )
    HintText("На Яндекс Диске и в папке копий на телефоне остаются только последние копии данных. Более старые удаляются после успешного создания новой: на Яндекс Диске — в корзину. Фото хранятся отдельно и этим числом не ограничиваются.")
}

/**
 * Day counts offered for photo cleanup. Selections and titles convert them back with toInt, so
 * entries must stay plain integers.
 */
private val PHOTO_CLEANUP_DAYS = listOf(30, 90, 365, 730, 1825)
