package ru.alranix.light.shared

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MailingConsentFields(
    consents: MailingConsents,
    enabled: Boolean,
    onChange: (MailingConsents) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Each row copies consents with one field changed; nothing shows as checked until the
        // caller stores the new value and passes it back.
        ConsentRow(
            "Согласен получать рекламные материалы",
            consents.marketing,
            enabled,
        ) { onChange(consents.copy(marketing = it)) }
        ConsentRow(
            "Согласен получать новости об обновлениях и новых возможностях",
            consents.updates,
            enabled,
        ) { onChange(consents.copy(updates = it)) }
        ConsentRow(
            "Согласен получать новости о программе «Техно-учёт»",
            consents.techno,
            enabled,
        ) { onChange(consents.copy(techno = it)) }
        HintText(
            "Необязательно, можно изменить в любой момент в «Аккаунте». " +
                "Письма о ценах, оплате и безопасности приходят всем.",
        )
    }
}

@Composable
private fun ConsentRow(text: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    // clip comes before clickable so the press ripple follows the rounded corners.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable(enabled = enabled) { onChange(!checked) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onCheckedChange is null, so the checkbox takes no clicks of its own and the row's
        // clickable is the single toggle path; wiring both would flip the value twice per tap.
        Checkbox(
            checked = checked,
            onCheckedChange = null,
            modifier = Modifier.padding(8.dp),
            enabled = enabled,
        )
        Text(
            text,
            color = palette().text,
            fontSize = if (largeUi) 16.sp else 14.sp,
        )
    }
}
