/*
 * Describes one release by its version, change text, minimum SDK, download URL, size and SHA-256
 * digests.
 */
package ru.alranix.light.shared

data class AppRelease(
    val versionCode: Long,
    val versionName: String,
    val changes: String,
    val releasedAt: String,
    val minSdk: Int,
    val url: String,
    val size: Long,
    val sha256: String,
    val certificateSha256: String,
)
