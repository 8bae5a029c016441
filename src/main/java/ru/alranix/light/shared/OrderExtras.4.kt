package ru.alranix.light.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
fun OrderNotificationSettingsScreen(store: ClientStore) {
    // Local copy of the stored settings, re-read only when the store instance changes. Every write
    // goes to the store first and is then mirrored here.
    val localSettings = remember(store) { mutableStateOf(store.orderNotificationSettings()) }
    // Kept apart from reminderHours so empty or out-of-range input can stay on screen without
    // being saved.
    val reminderText = remember(store) { mutableStateOf(localSettings.value.reminderHours.toString()) }
    val message = remember(store) { mutableStateOf<String?>(null) }
    // Counter bumped on every permission callback and handed to each save, whatever the outcome.
    val permissionRevision = remember(store) { mutableIntStateOf(0) }
    val appServices = LocalAppServices.current
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionCard(title = "Уведомления", icon = AppIcons.clock) {
            SwitchRow(
                title = "Включить уведомления",
                checked = localSettings.value.enabled,
                onCheckedChange = { enabled ->
                    if (enabled) {
                        // Turning on waits for the permission result. Turning off below needs no
                        // permission and applies at once.
                        appServices.requestOrderNotificationPermissions { granted ->
                            permissionRevision.intValue += 1
                            // The result is a nullable Boolean: true means granted, false means
                            // refused, and null means the request was only opened with no answer
                            // yet. Only true turns notifications on.
                            if (granted == true) {
                                val next = localSettings.value.copy(enabled = true)
                                // The store is updated before the local copy, so the switch never
                                // shows a state the store lacks. Planned alerts are rebuilt to
                                // match.
                                store.updateOrderNotificationSettings(next, refreshPlannedAlerts = true)
                                localSettings.value = next
                                message.value = "Уведомления включены."
                            } else if (granted == false) {
                                message.value = "Разрешение не выдано. Разрешите уведомления в настройках Android."
                            } else {
                                message.value = "Запрос разрешения открыт."
                            }
                        }
                    } else {
                        val next = localSettings.value.copy(enabled = false)
                        store.updateOrderNotificationSettings(next, refreshPlannedAlerts = true)
                        localSettings.value = next
                        message.value = "Уведомления по заказ-нарядам и бэкапу отключены."
                    }
                },
            )
            if (!localSettings.value.enabled) {
                HintText("Включите, чтобы получать сводку дня и напоминания о сдачах и примерках.")
            }
        }

        // Sub-settings are hidden while notifications are off, but their stored values are kept.
        if (localSettings.value.enabled) {
            SectionCard(title = "Сводка дня") {
                SwitchRow(
                    title = "Сводка сегодняшних сдач и примерок",
                    checked = localSettings.value.summaryEnabled,
                    onCheckedChange = { checked ->
                        save(store, localSettings, permissionRevision, message, localSettings.value.copy(summaryEnabled = checked))
                    },
                )
                if (localSettings.value.summaryEnabled) {
                    OrderTimeField("Время сводки", localSettings.value.summaryTime) { value ->
                        save(store, localSettings, permissionRevision, message, localSettings.value.copy(summaryTime = value))
                    }
                }
            }

            SectionCard(title = "Напоминания") {
                SwitchRow(
                    title = "Напоминать о сдачах и примерках",
                    checked = localSettings.value.remindersEnabled,
                    onCheckedChange = { checked ->
                        save(store, localSettings, permissionRevision, message, localSettings.value.copy(remindersEnabled = checked))
                    },
                )
                if (localSettings.value.remindersEnabled) {
                    OutlinedTextField(
                        value = reminderText.value,
                        onValueChange = { value ->
                            val text = value.filter { it in '0'..'9' }.take(3)
                            reminderText.value = text
                            val hours = text.toIntOrNull()
                            if (hours == null || hours !in 0..168) {
                                message.value = "Укажите от 0 до 168 часов"
                            } else {
                                save(store, localSettings, permissionRevision, message, localSettings.value.copy(reminderHours = hours))
                            }
                        },
                        label = { AppText("За сколько часов напоминать") },
                        isError = reminderText.value.toIntOrNull()?.let { it !in 0..168 } ?: true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        colors = fieldColors(),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OrderTimeField("Время напоминания, если время не указано", localSettings.value.defaultTime) { value ->
                        save(store, localSettings, permissionRevision, message, localSettings.value.copy(defaultTime = value))
                    }
                }
            }
        }

        // Placed outside the enabled check, so backup reminder settings stay reachable while
        // notifications are off.
        BackupReminderSettings(localSettings.value) { next -> save(store, localSettings, permissionRevision, message, next) }

        if (localSettings.value.enabled) {
            SectionCard(title = "Тихое время") {
                SwitchRow(
                    title = "Без звука в заданные часы",
                    checked = localSettings.value.quietEnabled,
                    onCheckedChange = { checked ->
                        save(store, localSettings, permissionRevision, message, localSettings.value.copy(quietEnabled = checked))
                    },
                )
                if (localSettings.value.quietEnabled) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        Box(Modifier.weight(1f)) {
                            OrderTimeField("Начало", localSettings.value.quietStart) { start ->
                                save(
                                    store,
                                    localSettings,
                                    permissionRevision,
                                    message,
                                    localSettings.value.copy(quietStart = start),
                                )
                            }
                        }
                        Box(Modifier.weight(1f)) {
                            OrderTimeField("Конец", localSettings.value.quietEnd) { end ->
                                save(store, localSettings, permissionRevision, message, localSettings.value.copy(quietEnd = end))
                            }
                        }
                    }
                    HintText("В этот период уведомления приходят без звука.")
                }
            }

            ActionButton(
                text = appServices.orderNotificationPermissionsLabel,
                onClick = appServices.openOrderNotificationPermissions,
                modifier = Modifier.fillMaxWidth(),
                false,
            )
            HintText(appServices.orderNotificationPermissionsHint)
        }

        // Shows only the latest message. It stays until another action replaces it.
        message.value?.let { NoticeBox(it, kind = NoticeKind.Success) }
    }
}
