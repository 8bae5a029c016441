/*
 * Helpers for offline license checks: they load the bundled EC public key from a PEM raw resource,
 * turn DER key bytes back into PEM text, decode base64url segments, hex-encode SHA-256 digests and
 * format instants in local time. joseEs256ToDer converts a 64-byte JOSE ES256 signature into the
 * ASN.1 DER SEQUENCE that JCA signature verification expects. It splits the signature into r and s
 * halves and encodes each one through derInteger.
 */
package ru.alranix.light.security

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.time.ZoneId
import ru.alranix.light.R

private const val API_ISSUER = "https://license-server.example"
private const val OFFLINE_LICENSE_AUDIENCE = "techno-uchet-light-offline-license"
private const val AES_GCM_TAG_BITS = 128

internal fun formatLocalDateTime(epochSeconds: Long): String =
    formatLocalDateTime(Instant.ofEpochSecond(epochSeconds))

/**
 * Uses the device's default time zone, so the same instant prints with different offsets on
 * differently configured devices.
 */
internal fun formatLocalDateTime(instant: Instant): String =
    instant.atZone(ZoneId.systemDefault()).toOffsetDateTime().toString()

internal fun loadServerPublicKey(context: Context): PublicKey {
    // Removes the PEM armor lines and all whitespace, leaving only the base64 of the X.509
    // SubjectPublicKeyInfo DER.
    val pem = context.resources.openRawResource(R.raw.license_signing_public_key)
        .bufferedReader()
        .use { it.readText() }
        .replace("-----BEGIN PUBLIC KEY-----", "")
        .replace("-----END PUBLIC KEY-----", "")
        .replace(Regex("\\s"), "")
    return KeyFactory.getInstance("EC")
        .generatePublic(
            X509EncodedKeySpec(
                Base64.decode(pem, Base64.DEFAULT),
            ),
        )
}

private const val OFFLINE_LICENSE_MAX_MILLIS = 7L * 24L * 60L * 60L * 1000L

internal fun pem(der: ByteArray): String = buildString {
    append("-----BEGIN PUBLIC KEY-----").append('\n')
    // NO_WRAP stops Android's own line breaks, so chunked(64) alone sets the PEM line width.
    Base64.encodeToString(der, Base64.NO_WRAP)
        .chunked(64)
        .forEach { append(it).append('\n') }
    append("-----END PUBLIC KEY-----").append('\n')
}

internal fun decodeBase64Url(value: String): ByteArray = Base64.decode(
    value,
    Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
)

internal fun sha256Hex(value: ByteArray): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(value)
    // Masking with 0xff avoids sign extension, so byte -1 prints as "ff" rather than "ffffffff".
    return digest.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
}

/** Конвертирует JOSE ES256 signature (`r || s`) в DER, который принимает JCA. */
internal fun joseEs256ToDer(signature: ByteArray): ByteArray {
    // ES256 in JOSE form is fixed-length: a 32-byte r followed by a 32-byte s.
    require(signature.size == 64) { "Invalid ES256 signature size" }
    val r = derInteger(signature.copyOfRange(0, 32))
    val s = derInteger(signature.copyOfRange(32, 64))
    val contentLength = r.size + s.size
    // Short-form DER length needs content under 128 bytes. Each INTEGER here is at most 35 bytes
    // (tag, length, pad, 32 value bytes), so the sum is at most 70.
    require(contentLength < 128) { "Invalid ES256 signature" }
    return byteArrayOf(0x30, contentLength.toByte()) + r + s
}

// Кодирует беззнаковое целое как DER INTEGER: тег, длина и значение без лишних ведущих нулей.
private fun derInteger(value: ByteArray): ByteArray {
    var offset = 0
    // Stops at the last index, so an all-zero value still keeps one zero byte.
    while (offset < value.lastIndex && value[offset] == 0.toByte()) offset += 1
    val clipped = value.copyOfRange(offset, value.size)
    // DER integers are two's complement, so a set high bit gets a leading 0x00. For example, r
    // starting 0x8A with no leading zeros becomes 02 21 00 8A ….
    val needsPadding = (clipped[0].toInt() and 0x80) != 0
    val contentLength = clipped.size + if (needsPadding) 1 else 0
    val encoded = ByteArray(contentLength + 2)
    var position = 0
    encoded[position++] = 0x02
    encoded[position++] = contentLength.toByte()
    if (needsPadding) encoded[position++] = 0
    clipped.copyInto(encoded, destinationOffset = position)
    return encoded
}
