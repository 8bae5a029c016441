/*
 * Decides whether to remind the user about a backup, and shows that reminder as a feed banner and
 * as a settings section. backupReminder turns a BackupStatus and OrderNotificationSettings into a
 * BackupReminder or null. It uses backupFailureText and backupDaysText for the wording.
 * BackupReminderBanner recomputes the reminder when backup.revision changes or a minute passes,
 * and hides it for the rest of the day once dismissed. BackupReminderSettings edits the flags and
 * the day threshold through onChange. Both composables open the backup screen through
 * LocalOpenBackup, whose default does nothing.
 */
package ru.alranix.light.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** Открывает экран резервной копии — из напоминания в ленте и из настроек. */
val LocalOpenBackup = staticCompositionLocalOf<() -> Unit> { {} }

/** «45 дней», «2 дня», «21 день» — со склонением. */
internal fun backupDaysText(days: Int): String {
    // The 11..14 check must come before the last-digit checks, so 11, 12 and 112 get "дней" while
    // 21 gets "день" and 3 gets "дня".
    val word = when {
        days % 100 in 11..14 -> "дней"
        days % 10 == 1 -> "день"
        days % 10 in 2..4 -> "дня"
        else -> "дней"
    }
    return "$days $word"
}

/**
 * Фраза о несделанной автокопии: когда, куда и почему.
 */
internal fun backupFailureText(failure: BackupFailure): String {
    // Trailing periods are stripped so the template's own final period is not doubled. The first
    // letter is lowercased to fit after the colon, so " Нет сети. " becomes "нет сети".
    var reason = failure.reason.trim().trimEnd('.')
    reason = reason.replaceFirstChar { char -> char.lowercase() }
    if (reason.isBlank()) reason = "неизвестная ошибка"
    return "${failure.atText} копия ${failure.destinationTitle} не создана: $reason."
}

/**
 * Почему сейчас стоит напомнить о копии — или null, если всё в порядке.
 * «Не сделана» всегда важнее «давно не было».
 */
internal fun backupReminder(status: BackupStatus, settings: OrderNotificationSettings): BackupReminder? {
    val failure = status.failure
    // The failure case is checked before backupReminderEnabled, so a failed automatic copy is
    // reported even when age reminders are off. It needs both automatic copies and the failure
    // setting to be on.
    if (status.automaticEnabled && settings.backupFailureEnabled && failure != null) {
        val reason = backupFailureText(failure)
        return BackupReminder(
            failed = true,
            title = "Автокопия не сделана",
            text = reason,
            notificationText = "$reason Сделайте копию вручную.",
        )
    }
    if (!settings.backupReminderEnabled) return null
    // A null daysSinceLast means no copy exists yet. That deserves a reminder only when
    // status.hasData says there is something to lose; otherwise the result is null.
    val days = status.daysSinceLast ?: return if (status.hasData) {
        BackupReminder(
            failed = false,
            title = "Резервной копии ещё нет",
            text = "Если с телефоном что-то случится, все данные пропадут.",
            notificationText = "Сделайте копию, чтобы не потерять данные.",
        )
    } else {
        null
    }
    // The threshold is inclusive: with backupReminderDays = 7, seven days triggers the reminder
    // and six does not.
    if (days < settings.backupReminderDays) return null
    return BackupReminder(
        failed = false,
        title = "Нет резервной копии ${backupDaysText(days)}",
        text = "Если с телефоном что-то случится, данные за эти дни пропадут.",
        notificationText = "Последняя копия — ${status.lastText}. Сделайте копию, чтобы не потерять данные.",
    )
}

/**
 * Напоминание о резервной копии вверху ленты; крестик скрывает его до завтра.
 * Данные перечитываются при смене ревизии и раз в минуту.
 */
@Composable
internal fun BackupReminderBanner(store: ClientStore) {
    val services = LocalAppServices.current
    val backup = services.backup
    val openBackup = LocalOpenBackup.current
    val revision = backup.revision
    // Срок копии наступает по часам — раз в минуту перечитываем состояние.
    var minuteTick by remember { mutableIntStateOf(0) }
    // The loop lives as long as the banner stays in composition. Each increment changes a key of
    // the remember below, which forces a fresh status read.
    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000)
            minuteTick++
        }
    }
    // Закрытие хранится в сервисе копий, а не только в этой сессии.
    var dismissed by remember { mutableStateOf(runCatching { backup.dismissedReminder() }.getOrDefault("")) }
    // Any exception from status() or the settings read yields null, which hides the banner. The
    // reminder is paired with status.today to build the dismissal key.
    val reminder = remember(revision, minuteTick, store) {
        runCatching {
            val status = backup.status() ?: return@runCatching null
            backupReminder(status, store.orderNotificationSettings())?.let { it to status.today }
        }.getOrNull()
    }
    val (model, today) = reminder ?: return
    // The key joins the reminder's kind and the day, so a dismissal lapses on the next day. It
    // also does not hide a reminder of a different kind shown later that same day.
    if (dismissed == "${model.kind}:$today") return
    val colors = palette()
    // The error colours mark a failed copy and the warning colours mark an overdue one; the
    // background below makes the same choice.
    val accent = if (model.failed) colors.error else colors.warn
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (model.failed) colors.errorBg else colors.warnBg)
            .padding(start = 12.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                model.title,
                color = accent,
                fontSize = if (largeUi) 16.sp else 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .clickable {
                        // Local state is set first so the banner disappears at once. If persisting
                        // fails, the banner stays hidden only for this composition.
                        dismissed = "${model.kind}:$today"
                        runCatching { backup.dismissReminder("${model.kind}:$today") }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(AppIcons.close, "Скрыть до завтра", Modifier.size(18.dp), tint = accent)
            }
        }
        // Failure reasons can be long, so the body is capped at three lines with an ellipsis.
        Text(
            model.text,
            color = colors.text,
            fontSize = if (largeUi) 15.sp else 13.sp,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(end = 8.dp),
        )
        Row(
            modifier = Modifier.padding(top = 2.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                "Сделать копию",
                color = accent,
                fontSize = if (largeUi) 15.sp else 13.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .clickable(onClick = openBackup)
                    .padding(vertical = 4.dp),
            )
            // The details link appears only for failures and opens the same backup screen as the
            // main action.
            if (model.failed) {
                Text(
                    "Подробнее",
                    color = accent,
                    fontSize = if (largeUi) 15.sp else 13.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .clickable(onClick = openBackup)
                        .padding(vertical = 4.dp),
                )
            }
        }
    }
}

/** Настройка напоминаний о резервных копиях. */
@Composable
internal fun BackupReminderSettings(settings: OrderNotificationSettings, onChange: (OrderNotificationSettings) -> Unit) {
    val backup = LocalAppServices.current.backup
    val openBackup = LocalOpenBackup.current
    val revision = backup.revision
    // A failed read counts as no automatic copy, which hides the failure switch below.
    val hasAutomatic = remember(revision) { runCatching { backup.automatic().enabled }.getOrDefault(false) }
    // The text is reset whenever the saved threshold changes. Otherwise it keeps raw input,
    // including values that were never saved.
    var daysText by remember(settings.backupReminderDays) { mutableStateOf(settings.backupReminderDays.toString()) }
    SectionCard("Резервные копии", AppIcons.cloud) {
        SwitchRow(
            "Напоминать, если нет копии",
            settings.backupReminderEnabled,
            onCheckedChange = { onChange(settings.copy(backupReminderEnabled = it)) },
        )
        if (settings.backupReminderEnabled) {
            OutlinedTextField(
                value = daysText,
                onValueChange = { raw ->
                    daysText = raw.filter { it in '0'..'9' }.take(2)
                    daysText.toIntOrNull()?.takeIf { it in 1..30 }?.let {
                        onChange(settings.copy(backupReminderDays = it))
                    }
                },
                label = { AutoSizeText("Не делали копию (дней)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                isError = daysText.toIntOrNull()?.let { it !in 1..30 } ?: true,
                colors = fieldColors(),
            )
        }
        // This switch is shown only when automatic copies are enabled, the same condition
        // backupReminder requires before reporting a failure.
        if (hasAutomatic) {
            SwitchRow(
                "Сообщать, если автокопия не сделана",
                settings.backupFailureEnabled,
                onCheckedChange = { onChange(settings.copy(backupFailureEnabled = it)) },
            )
        }
        // The description is re-read only when the revision changes, and a failed read shows an
        // empty hint.
        HintText(remember(revision) { runCatching { backup.lastBackupDescription() }.getOrDefault("") })
        ActionButton("Сделать копию сейчас", openBackup, Modifier.fillMaxWidth(), false)
    }
}
