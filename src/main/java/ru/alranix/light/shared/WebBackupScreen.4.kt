package ru.alranix.light.shared

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun WebBackupSettingsScreen() {
    val p: AppPalette = LocalAppPalette.current
    // Starts collapsed and resets to collapsed whenever this screen leaves composition.
    var lastBackupExpanded by remember { mutableStateOf(false) }
    // describeLastBackup() runs only on first composition; remember keeps that text across
    // recompositions instead of re-reading it each time.
    var lastDescription by remember { mutableStateOf(WebDb.describeLastBackup()) }

                AppCard {
                        // Tapping the block toggles the extra details about the backup.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .clickable { lastBackupExpanded = !lastBackupExpanded },
                        ) {
                            Text(
                                lastDescription,
                                color = p.text,
                                fontSize = if (largeUi) 17.sp else 15.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // This warning sits outside the expanded branch, so it shows in both
                            // states.
                            HintText(
                                "Данные веб-версии хранятся только в этом браузере. На iPhone они " +
                                    "удаляются вместе со значком на экране «Домой», браузер может очистить " +
                                    "их и сам. Сохраняйте копию регулярно и храните её вне телефона.",
                            )
                            // Only the expanded state shows the Yandex Disk photo note; collapsed
                            // shows an ellipsis and a down chevron as a sign that more text
                            // exists.
                            if (lastBackupExpanded) {
                                HintText(
                                    "Копия на Яндекс Диске — данные, настройки и фото: каждое фото сохраняется " +
                                        "один раз в папку «photos» рядом с копиями. В файл копии фото не входят.",
                                )
                                Row(
                                    Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.End,
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    // The chevron only marks the state; the tap is handled by the
                                    // whole Column above.
                                    Icon(
                                        AppIcons.chevronUp,
                                        contentDescription = "Свернуть",
                                        tint = p.muted,
                                    )
                                }
                            } else {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text(
                                        "…",
                                        color = p.muted,
                                        fontSize = if (largeUi) 16.sp else 14.sp,
                                    )
                                    // Like the up chevron, this icon is not clickable itself.
                                    Icon(
                                        AppIcons.chevronDown,
                                        contentDescription = "Показать",
                                        tint = p.muted,
                                    )
                                }
                            }
                        }
                }
}
