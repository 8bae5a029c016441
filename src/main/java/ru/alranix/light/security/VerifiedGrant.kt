/*
 * Holds a device id, an expiry instant and a maximum offline duration in milliseconds.
 */
package ru.alranix.light.security

import java.time.Instant
import java.util.UUID

internal data class VerifiedGrant(
    val deviceId: UUID,
    val expiresAt: Instant,
    val maxOfflineMillis: Long,
)
