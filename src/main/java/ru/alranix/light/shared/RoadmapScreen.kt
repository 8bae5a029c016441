/*
 * Shows a scrollable roadmap screen that loads a Roadmap through the app services and renders one
 * of three states: loading, a failure with a retry button, or the entry lists. RoadmapScreen keeps
 * the load result in state, where null means loading. A LaunchedEffect keyed on refreshKey starts
 * the load, and retrying resets the state and bumps that key to run the load again. RoadmapLabel
 * draws the section headings and RoadmapCard draws each entry.
 */
package ru.alranix.light.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RoadmapScreen(onBack: () -> Unit) {
    val services = LocalAppServices.current
    val p = palette()
    // Null while a load is pending; otherwise a Result holding either the roadmap or the failure
    // that the error branch shows.
    var state by remember { mutableStateOf<Result<Roadmap>?>(null) }
    var refreshKey by remember { mutableStateOf(0) }

    // Runs once on first composition and again each time refreshKey changes, so incrementing the
    // key is what triggers a reload.
    LaunchedEffect(refreshKey) {
        // A successful but null roadmap becomes an empty one, so the screen shows the empty-list
        // text instead of the error branch.
        services.loadRoadmap { result -> state = result.map { it ?: Roadmap(emptyList(), emptyList()) } }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        BackLink(label = "О программе", onBack = onBack)
        Text(
            "Здесь мы рассказываем, над чем работаем прямо сейчас и что уже сделано. " +
                "Пункты из этого списка после выпуска попадают в историю версий.",
            color = p.muted, fontSize = 14.sp,
        )

        when {
            state == null -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 3.dp, color = p.primary)
                Text("Загружаем…", color = p.muted)
            }
            // The null case was taken by the first branch, so the non-null assertions here and
            // below cannot fail; with no exception message the fixed connection hint is shown.
            state!!.isFailure -> {
                val message = state!!.exceptionOrNull()?.message ?: "Не удалось загрузить список. Проверьте подключение к интернету."
                NoticeBox(message, isError = true)
                ActionButton("Повторить", {
                    // Back to the loading state and relaunch the effect
                    state = null
                    refreshKey++
                }, primary = false)
            }
            else -> {
                val roadmap = state!!.getOrThrow()
                // With both lists empty only this text appears; otherwise each non-empty list gets
                // its heading and cards, in-development before implemented.
                if (roadmap.inDevelopment.isEmpty() && roadmap.implemented.isEmpty()) {
                    Text("Пока список пуст.", color = p.muted)
                }
                if (roadmap.inDevelopment.isNotEmpty()) {
                    RoadmapLabel("СЕЙЧАС ДЕЛАЕМ")
                    roadmap.inDevelopment.forEach { RoadmapCard(it, done = false) }
                }
                if (roadmap.implemented.isNotEmpty()) {
                    RoadmapLabel("РЕАЛИЗОВАНО")
                    roadmap.implemented.forEach { RoadmapCard(it, done = true) }
                }
            }
        }
    }
}

@Composable
private fun RoadmapLabel(text: String) {
    val p = palette()
    Text(text, modifier = Modifier.padding(start = 4.dp, top = 4.dp), color = p.muted,
        fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.6.sp)
}

@Composable
private fun RoadmapCard(entry: RoadmapEntry, done: Boolean) {
    val p = palette()
    AppCard {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // weight(1f) gives the title all width left over after the chip, keeping the chip at
            // the row's end.
            Text(entry.title, modifier = Modifier.weight(1f), color = p.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            StatusChip(if (done) "Реализовано" else "В разработке", if (done) ChipKind.Done else ChipKind.Today)
        }
        // Only implemented entries with a non-blank version get this line; the date is printed as
        // given, even if blank.
        if (done && entry.version.isNotBlank()) {
            Text("Версия ${entry.version} · ${entry.date}", color = p.muted, fontSize = 13.sp)
        }
        if (entry.text.isNotBlank()) {
            Text(entry.text, color = p.muted, fontSize = 14.sp)
        }
        // Each item becomes its own bullet row; an entry with no items shows none.
        entry.items.forEach { item ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Text("•", color = p.tintText, fontWeight = FontWeight.Bold)
                Text(item, color = p.text, fontSize = 14.sp)
            }
        }
    }
}
