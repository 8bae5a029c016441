package ru.alranix.light.network

/**
 * finishedAt and result read "Выполняется" until the check finishes.
 */
internal data class LicenseCheckStatus(
    val requestedAt: String,
    val finishedAt: String = "Выполняется",
    val result: String = "Выполняется",
    val writeBlockReason: String? = null,
    val recoveryAvailable: Boolean = false,
    /** The server answered the check with a refusal (not a connection or parse failure). */
    val refused: Boolean = false,
)
