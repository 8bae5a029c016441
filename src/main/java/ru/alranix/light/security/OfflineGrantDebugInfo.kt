/*
 * Holds read-only values describing an offline grant; built with no arguments, present is false
 * and every other property is null.
 */
package ru.alranix.light.security

/**
 * Being a data class, copy can change single fields and equality compares values.
 */
data class OfflineGrantDebugInfo(
    val present: Boolean = false,
    val accountId: String? = null,
    val deviceId: String? = null,
    val clientDeviceId: String? = null,
    val licenseId: String? = null,
    val canWrite: Boolean? = null,
    val issuedAt: String? = null,
    val expiresAt: String? = null,
    val licenseEndsAt: String? = null,
    val verifiedAtElapsedMillis: Long? = null,
    val maxOfflineMillis: Long? = null
)
