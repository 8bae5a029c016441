/*
 * Bundles two callback-based steps, requesting a code, then completing with that code and a new
 * password, with Compose-observable state for a notice and dialog visibility.
 */
package ru.alranix.light.shared

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class PasswordChangeServices(
    val requestCode: (completion: (Result<Unit>) -> Unit) -> Unit,
    val complete: (
        code: String,
        password: String,
        completion: (Result<Unit>) -> Unit
    ) -> Unit
) {
    var notice by mutableStateOf<String?>(null)
    var dialogVisible by mutableStateOf(false)
}
