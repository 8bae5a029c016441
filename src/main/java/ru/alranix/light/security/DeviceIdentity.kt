/*
 * Holds a device's client id, its PEM public key with fingerprint, and its signing key alias.
 */
package ru.alranix.light.security

import java.util.UUID

data class DeviceIdentity(
    val clientDeviceId: UUID,
    val publicKeyPem: String,
    val publicKeyFingerprint: String,
    internal val signingKeyAlias: String,
    internal val isLegacyIdentity: Boolean
)
