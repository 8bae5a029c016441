@file:JvmName("UpdateValidationKt")

package ru.alranix.light.updates

import java.security.MessageDigest

const val UPDATE_ROOT =
    "https://app-updates.example/api/v1/updates/android/"

/**
 * 100 MiB is 104,857,600 bytes.
 */
const val MAX_APK_BYTES = 100L * 1024 * 1024

/**
 * Gives 64 lowercase hex characters, the same form as the sha256 fields.
 */
fun digestHex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes)
        .joinToString("") { "%02x".format(it) }
