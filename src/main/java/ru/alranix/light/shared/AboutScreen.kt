/*
 * Builds the About and Debug screens as scrolling Compose columns. AboutScreen takes the version
 * and an optional update checker from LocalAppServices and lists appHistory in order. Its buttons
 * only call the lambdas passed in. DebugScreen runs the supplied debugInfo inside runCatching and
 * shows either its rows or the error. It recomputes the data whenever its revision counter
 * changes.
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.alranix.light.BuildConfig
import ru.alranix.light.R

/** История версий, новые сверху. */
internal val appHistory = listOf(
    AppHistoryEntry(
        "0.4.0", "",
        listOf(
            "Наряды с зубной формулой, фото и файлами; календарь сдач и примерок",
            "Клиенты и врачи, свои цены, оплаты и счета",
            "Прайс, операции и техники; финансы и зарплатная ведомость",
            "Склад: материалы, нормы расхода и документы",
            "Резервные копии на телефоне и на Яндекс Диске",
        ),
    ),
)

/** «О программе»: версия, проверка обновлений, история версий и вход в «Что мы делаем сейчас» и «Отладку». */
@Composable
fun AboutScreen(onBack: () -> Unit, onRoadmap: () -> Unit, onDebug: () -> Unit) {
    val services = LocalAppServices.current
    val p = palette()
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        BackLink("Ещё", onBack)
        Text("О программе", color = navy, fontSize = if (largeUi) 24.sp else 22.sp, fontWeight = FontWeight.Bold)
        SectionCard(LocalContext.current.getString(R.string.app_name), AppIcons.info) {
            // The version from services wins, and a blank one falls back to the build's own
            // version name.
            HintText("Версия ${services.appVersionName.ifBlank { BuildConfig.VERSION_NAME }}")
            // The update button exists only when services provide an update checker, and tapping
            // it calls that checker's check action.
            services.updates?.let { ActionButton("Проверить обновления", it.check, Modifier.fillMaxWidth(), false) }
            ActionButton("Что мы делаем сейчас", onRoadmap, Modifier.fillMaxWidth(), false)
        }
        SectionLabel("История версий")
        appHistory.forEach { entry ->
            AppCard {
                // Blank parts are filtered out, so an entry with an empty date reads «Версия
                // 0.4.0» without a trailing separator.
                Text(listOf("Версия ${entry.version}", entry.date).filter { it.isNotBlank() }.joinToString(" · "), color = p.text, fontWeight = FontWeight.SemiBold)
                entry.changes.forEach { Text("• $it", color = p.text, fontSize = if (largeUi) 16.sp else 14.sp) }
            }
        }
        ActionButton("Отладка", onDebug, Modifier.fillMaxWidth(), false)
    }
}

/** «Отладка»: строки [debugInfo] (ServerLicenseApi.debugInfo(): лицензия, разрешение на запись, время), заново по «Обновить». */
@Composable
fun DebugScreen(debugInfo: () -> List<Pair<String, String>>, onBack: () -> Unit) {
    var revision by remember { mutableIntStateOf(0) }
    // Keyed on revision, so debugInfo runs on first composition and again only after «Обновить»
    // bumps the counter. A thrown exception becomes a failed Result instead of ending the
    // composition.
    val rows = remember(revision) { runCatching(debugInfo) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        BackLink("О программе", onBack)
        Text("Отладка", color = navy, fontSize = if (largeUi) 24.sp else 22.sp, fontWeight = FontWeight.Bold)
        // The notice shows the exception message, or a fixed fallback when the exception has none.
        rows.onFailure { NoticeBox(it.message ?: "Не удалось прочитать данные", true) }
        rows.onSuccess { info ->
            SectionCard("Лицензия и время", AppIcons.lock) {
                // An empty list still shows the card, with a «Нет данных» hint.
                if (info.isEmpty()) HintText("Нет данных")
                info.forEach { (name, value) ->
                    Column {
                        HintText(name)
                        Text(value, color = palette().text, fontSize = if (largeUi) 17.sp else 15.sp)
                    }
                }
            }
        }
        ActionButton("Обновить", { revision++ }, Modifier.fillMaxWidth(), false)
    }
}
