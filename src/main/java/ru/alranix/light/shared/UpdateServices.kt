/*
 * Bundles a read-only update state flow with action callbacks, each one a no-op by default.
 */
package ru.alranix.light.shared

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * later defaults to the dismiss passed in and showBanner to the check passed in, since defaults
 * may read earlier parameters.
 */
class UpdateServices(
    val state: StateFlow<AppUpdateState> = MutableStateFlow(AppUpdateState()),
    val check: () -> Unit = {},
    val download: () -> Unit = {},
    val cancel: () -> Unit = {},
    val install: () -> Unit = {},
    val dismiss: () -> Unit = {},
    val later: () -> Unit = dismiss,
    val showBanner: () -> Unit = check,
)
