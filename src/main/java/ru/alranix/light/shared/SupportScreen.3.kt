package ru.alranix.light.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Promo code entry: collapsed to a text button until opened, then a code field,
 * its notice and the apply and close buttons.
 */
@Composable
private fun PromoCodeFields(onApplied: () -> Unit) {
    val api = LocalAppServices.current
    var open by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var failed by remember { mutableStateOf(false) }
    // A fresh request key for every edited code.
    val requestKey = remember(code) { chatRequestKey() }

    if (!open) {
        TextButton(onClick = {
            open = true
            message = null
        }) {
            Text("\u0423 \u043c\u0435\u043d\u044f \u0435\u0441\u0442\u044c \u043f\u0440\u043e\u043c\u043e\u043a\u043e\u0434")
        }
        // After a successful apply the form collapses with the result message still set, so the
        // notice stays visible here until the button is pressed again.
        message?.let { NoticeBox(it, failed) }
        return
    }

    OutlinedTextField(
        value = code,
        onValueChange = { value ->
            // Only Latin letters, digits, '-' and '_', at most 80 characters.
            code = value.filter {
                // Other characters are dropped rather than rejected, so pasting "ab c!" leaves
                // "abc".
                it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '_'
            }.take(80)
            message = null
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy,
        label = { Text("\u041f\u0440\u043e\u043c\u043e\u043a\u043e\u0434") },
        supportingText = { Text("\u041b\u0430\u0442\u0438\u043d\u0438\u0446\u0430, \u0446\u0438\u0444\u0440\u044b, - \u0438 _") },
        singleLine = true,
        colors = fieldColors(),
    )
    message?.let { NoticeBox(it, failed) }

    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ActionButton(
            if (busy) "\u041f\u0440\u043e\u0432\u0435\u0440\u044f\u0435\u043c\u2026" else "\u041f\u0440\u0438\u043c\u0435\u043d\u0438\u0442\u044c",
            {
                busy = true
                message = null
                // Retrying the same code reuses its request key. Clearing the code on success
                // gives the next code a fresh key.
                api.applyPromoCode(code.trim(), requestKey) { ok, text ->
                    busy = false
                    // The failure flag is set together with the message so the notice is styled by
                    // this result, not the previous one.
                    failed = !ok
                    message = text
                    if (ok) {
                        code = ""
                        open = false
                        onApplied()
                    }
                }
            },
            enabled = !busy && code.isNotBlank(),
        )
        // Cancel is disabled while a request is pending.
        TextButton(
            onClick = {
                open = false
                code = ""
                message = null
            },
            enabled = !busy,
        ) {
            Text("\u041e\u0442\u043c\u0435\u043d\u0430")
        }
    }
}
