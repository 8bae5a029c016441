package ru.alranix.light.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CheckboxColors
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.time.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

val LightAppPalette = AppPalette(
    bg = Color(0xFFF3F5F9),
    surface = Color(0xFFFFFFFF),
    surface2 = Color(0xFFEBEFF5),
    text = Color(0xFF14233A),
    muted = Color(0xFF667185),
    line = Color(0xFFDCE2EA),
    primary = Color(0xFF1F6FD1),
    onPrimary = Color(0xFFFFFFFF),
    tint = Color(0xFFE2EDFB),
    tintText = Color(0xFF17508F),
    warn = Color(0xFFB86200),
    warnBg = Color(0xFFFFF0DB),
    error = Color(0xFFC62828),
    errorBg = Color(0xFFFDE7E7),
    fitting = Color(0xFF7A4DC7),
    fittingBg = Color(0xFFEFE8FB),
)

val DarkAppPalette = AppPalette(
    bg = Color(0xFF0E141D),
    surface = Color(0xFF18202C),
    surface2 = Color(0xFF222C3A),
    text = Color(0xFFE6EBF2),
    muted = Color(0xFF98A3B3),
    line = Color(0xFF2E3A4B),
    primary = Color(0xFF5C9CEB),
    onPrimary = Color(0xFF08192D),
    tint = Color(0xFF1C3250),
    tintText = Color(0xFFA8CBF5),
    warn = Color(0xFFFFB65A),
    warnBg = Color(0xFF3A2A12),
    error = Color(0xFFFF8A80),
    errorBg = Color(0xFF3E1D1D),
    fitting = Color(0xFFBB9CF2),
    fittingBg = Color(0xFF2D2343),
    link = Color(0xFF8AB8F0),
)

val LocalAppPalette = staticCompositionLocalOf { LightAppPalette }

private val LocalUiStyle = staticCompositionLocalOf { UiStyle.Standard }
private val LocalDarkTheme = staticCompositionLocalOf { false }

/** Состояние плавающей кнопки создания; его задаёт FullScreenDialog, вне диалога — null. */
val LocalCreateButtonState = compositionLocalOf<CreateButtonState?> { null }

@Composable
fun palette(): AppPalette = LocalAppPalette.current

/** Крупный вид (UiStyle.Large): крупнее текст и кнопки. */
val largeUi: Boolean
    @Composable get() = LocalUiStyle.current == UiStyle.Large

val darkThemeEnabled: Boolean
    @Composable get() = LocalDarkTheme.current

/** Цвет заголовков экранов. */
val navy: Color
    @Composable get() = palette().text

val muted: Color
    @Composable get() = palette().muted

/** Сегодняшняя дата устройства в виде dd.MM.yyyy. */
val currentDateText: String
    get() = Clock.System.todayIn(TimeZone.currentSystemDefault())
        .let { ScheduleDate(it.year, it.month.ordinal + 1, it.day).text }

/**
 * Корень темы: светлая или тёмная палитра (тему выбирает вызывающий, например по ThemeMode),
 * MaterialTheme по её цветам и вид интерфейса [style].
 */
@Composable
fun AppTheme(dark: Boolean, style: UiStyle = UiStyle.Standard, content: @Composable () -> Unit) {
    val p = if (dark) DarkAppPalette else LightAppPalette
    val base = if (dark) darkColorScheme() else lightColorScheme()
    val scheme = base.copy(
        primary = p.primary,
        onPrimary = p.onPrimary,
        primaryContainer = p.tint,
        onPrimaryContainer = p.tintText,
        secondary = p.primary,
        onSecondary = p.onPrimary,
        background = p.bg,
        onBackground = p.text,
        surface = p.surface,
        onSurface = p.text,
        surfaceVariant = p.surface2,
        onSurfaceVariant = p.muted,
        surfaceContainerLowest = p.surface,
        surfaceContainerLow = p.surface,
        surfaceContainer = p.surface,
        surfaceContainerHigh = p.surface,
        surfaceContainerHighest = p.surface2,
        outline = p.line,
        outlineVariant = p.line,
        error = p.error,
        errorContainer = p.errorBg,
    )
    // The window's bar icons follow the theme: dark icons on the light theme, light on the dark.
    SystemBarsAppearance(dark, false)
    CompositionLocalProvider(
        LocalAppPalette provides p,
        LocalUiStyle provides style,
        LocalDarkTheme provides dark,
    ) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}

@Composable
fun fieldColors(): TextFieldColors {
    val p = palette()
    return OutlinedTextFieldDefaults.colors(
        focusedTextColor = p.text,
        unfocusedTextColor = p.text,
        disabledTextColor = p.muted,
        focusedContainerColor = p.surface,
        unfocusedContainerColor = p.surface,
        disabledContainerColor = p.surface2,
        cursorColor = p.primary,
        focusedBorderColor = p.primary,
        unfocusedBorderColor = p.line,
        disabledBorderColor = p.line,
        errorBorderColor = p.error,
        focusedLabelColor = p.primary,
        unfocusedLabelColor = p.muted,
        disabledLabelColor = p.muted,
        errorLabelColor = p.error,
        focusedTrailingIconColor = p.muted,
        unfocusedTrailingIconColor = p.muted,
    )
}

@Composable
fun checkboxColors(): CheckboxColors {
    val p = palette()
    return CheckboxDefaults.colors(checkedColor = p.primary, uncheckedColor = p.muted, checkmarkColor = p.onPrimary)
}

/** Фон карточки: поверхность палитры, скругление 16 и тонкая рамка. */
fun Modifier.cardSurface(): Modifier = composed {
    val p = palette()
    val shape = RoundedCornerShape(16.dp)
    clip(shape).background(p.surface, shape).border(1.dp, p.line, shape)
}
