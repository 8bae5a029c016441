/*
 * Carries the fields of an online license grant: device id, grant string and its expiry, license
 * end time and server time.
 */
package ru.alranix.light.security

import java.time.Instant
import java.util.UUID

data class OnlineLicenseGrant(
    val deviceId: UUID,
    val grant: String,
    val grantExpiresAt: Instant,
    val licenseEndsAt: Instant,
    /** Серверная дата и время. */
    val serverTime: Instant,
)
