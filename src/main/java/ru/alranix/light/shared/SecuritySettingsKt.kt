@file:JvmName("SecuritySettingsKt")

package ru.alranix.light.shared

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

@Composable
fun SecuritySettingsScreen() {
    val services = LocalAppServices.current
    // Read once when the screen enters composition. Changes saved elsewhere afterwards are not
    // reloaded here.
    var settings by remember { mutableStateOf(services.securitySettings()) }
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
}
