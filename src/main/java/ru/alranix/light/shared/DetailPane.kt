/*
 * Observable slot for composable content in a detail area; null means empty.
 */
package ru.alranix.light.shared

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class DetailPane {
    var content by mutableStateOf<@Composable (() -> Unit)?>(null)
}
