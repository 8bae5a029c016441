/*
 * Writes and reads backup files in three layouts, each opened by an 8-byte signature: a plain copy
 * checked by SHA-256, a password copy cut into AES-GCM records, and a single photo sealed with a
 * raw 32-byte key. Both encrypted layouts build each record through cipher: a 4-byte clear length,
 * then ciphertext with a 16-byte tag, and a zero-length record closes the stream. Record index and
 * length go into both the nonce and the authenticated data, so a moved, dropped or resized record
 * fails decryption. Writers and readers must agree on CHUNK and on these layouts.
 */
package ru.alranix.light.backup

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object BackupCrypto {
    private val magic = "TUCB0001".toByteArray(Charsets.US_ASCII)
    private val plainMagic = "TUCP0001".toByteArray(Charsets.US_ASCII)
    private val photoMagic = "TUCF0001".toByteArray(Charsets.US_ASCII)
    /**
     * Plaintext size of a full record; readers reject any record length above it.
     */
    private const val CHUNK = 256 * 1024

    /**
     * Cap of 1 GiB on restored plaintext, also the default bound of copyBounded.
     */
    const val MAX_BYTES: Long = 1024L * 1024L * 1024L

    /**
     * PBKDF2-HMAC-SHA256 with 210,000 iterations turns password and salt into a 256-bit AES key.
     * The same pair always gives the same key, which is how decrypt rebuilds it from the stored
     * salt. clearPassword in finally wipes the spec's char copy even when the factory throws.
     */
    private fun key(password: String, salt: ByteArray): SecretKey {
        require(password.length >= 8) { "Пароль резервной копии должен содержать не меньше 8 символов" }
        val spec = PBEKeySpec(password.toCharArray(), salt, 210_000, 256)
        try {
            val encoded = SecretKeyFactory
                .getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec)
                .encoded
            return SecretKeySpec(encoded, "AES")
        } finally { spec.clearPassword() }
    }

    /**
     * The 12-byte nonce is the 8 random bytes followed by the big-endian index, so index 3 ends in
     * 00 00 00 03. The AAD appends index and size to the header, which authenticates the clear
     * length prefix. The 128-bit tag is why readers fetch size + 16 bytes.
     */
    private fun cipher(mode: Int, secret: SecretKey, header: ByteArray,
                       nonce: ByteArray, index: Int, size: Int): Cipher {
        val result = Cipher.getInstance("AES/GCM/NoPadding")
        result.init(mode, secret,
            GCMParameterSpec(128, ByteBuffer.allocate(12).put(nonce).putInt(index).array()))
        result.updateAAD(header + ByteBuffer.allocate(8).putInt(index).putInt(size).array())
        return result
    }

    /** Шифрует поток [write] в [destination]. Без пароля пишет открытую
     * копию с контрольной суммой SHA-256. */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun encrypt(destination: java.io.File, password: String,
                write: (OutputStream) -> Unit) {
        // An empty password selects the plain layout. It writes the signature and 32 zero bytes,
        // then streams the data through the digest, then overwrites offsets 8 to 39 with the sum.
        // The size check uses file length minus this 40-byte prefix.
        if (password.isEmpty()) {
            // Открытая копия: сигнатура, место под SHA-256, затем данные.
            val digest = MessageDigest.getInstance("SHA-256")
            java.io.FileOutputStream(destination).use { raw ->
                raw.write(plainMagic); raw.write(ByteArray(32))
                // The digest covers only bytes passed through the wrapper, not the prefix. Closing
                // the wrapper also closes raw.
                DigestOutputStream(raw, digest).use(write)
            }
            java.io.RandomAccessFile(destination, "rw").use { file ->
                file.seek(8); file.write(digest.digest())
            }
            if (destination.length() - 40 > MAX_BYTES) {
                throw IllegalArgumentException("Резервная копия слишком большая")
            }
            return
        }
        // A fresh salt and nonce for each copy give every backup its own key and nonce series,
        // even with a reused password.
        val salt = ByteArray(16).also(SecureRandom()::nextBytes)
        val nonce = ByteArray(8).also(SecureRandom()::nextBytes)
        val secret = key(password, salt)
        // This 32-byte header holds 8 bytes of signature, 16 of salt and 8 of nonce. It is stored
        // in clear and bound into every record's AAD.
        val header = magic + salt + nonce
        java.io.FileOutputStream(destination).use { raw ->
            val out = DataOutputStream(raw)
            out.write(header)
            object : OutputStream() {
                val buffer = ByteArray(CHUNK)
                var used = 0
                var index = 0
                // total counts bytes as they are offered, so the write that crosses MAX_BYTES
                // throws before buffering anything.
                var total = 0L
                var closed = false
                // Set once write has returned. Until then close leaves the terminator out, so a
                // writer that throws, even one that closes the stream itself, seals no cut-off copy.
                var complete = false

                // Encrypts buffer[0, size) under the next index and writes the length and
                // ciphertext with tag. Called with 0, it writes the terminator: a zero length plus
                // a bare tag.
                @Throws(IOException::class)
                fun record(size: Int) {
                    out.writeInt(size)
                    out.write(cipher(Cipher.ENCRYPT_MODE, secret, header, nonce, index++, size)
                        .doFinal(buffer, 0, size))
                    used = 0
                }
                override fun write(b: Int) = write(byteArrayOf(b.toByte()))
                // For example, 300,000 bytes into an empty buffer emit record 0 with 262,144 bytes
                // and leave 37,856 buffered.
                override fun write(bytes: ByteArray, offset: Int, length: Int) {
                    check(!closed)
                    var position = offset; var remaining = length
                    total += length.toLong()
                    if (total > MAX_BYTES) throw IllegalArgumentException("Резервная копия слишком большая")
                    while (remaining > 0) {
                        val count = minOf(CHUNK - used, remaining)
                        bytes.copyInto(buffer, used, position, position + count)
                        used += count; position += count; remaining -= count
                        if (used == CHUNK) record(used)
                    }
                }
                // Any flush with buffered data emits a short record. decrypt accepts every size up
                // to CHUNK, so this is harmless.
                override fun flush() { if (used > 0) record(used); out.flush() }
                override fun close() {
                    // closed stops a second close from appending another terminator.
                    if (!closed && complete) { flush(); record(0); closed = true }
                }
            }.let { stream -> write(stream); stream.complete = true; stream.close() }
        }
    }

    /**
     * Detects the layout from the signature and restores into destination. Any failure deletes the
     * partial file.
     */
    fun decrypt(source: InputStream, destination: java.io.File, password: String) {
        try {
            val input = DataInputStream(source)
            val lead = ByteArray(8); input.readFully(lead)
            // For a plain copy, the rest of the stream is copied under MAX_BYTES and its sum is
            // compared with the stored one by MessageDigest.isEqual.
            if (lead.contentEquals(plainMagic)) {
                val expected = ByteArray(32); input.readFully(expected)
                val digest = MessageDigest.getInstance("SHA-256")
                java.io.FileOutputStream(destination).use { raw ->
                    DigestOutputStream(raw, digest).use { copyBounded(input, it) }
                }
                if (!MessageDigest.isEqual(expected, digest.digest())) {
                    throw IllegalArgumentException("Резервная копия повреждена")
                }
                return
            }
            require(lead.contentEquals(magic)) {
                "Неподдерживаемый формат резервной копии"
            }
            // The password is checked only after the layout is known, so a plain copy restores
            // whatever password is given.
            require(password.length >= 8) {
                "Копия защищена паролем. Введите пароль этой копии при восстановлении"
            }
            val salt = ByteArray(16); val nonce = ByteArray(8)
            input.readFully(salt); input.readFully(nonce)
            val secret = key(password, salt)
            val header = magic + salt + nonce
            java.io.FileOutputStream(destination).use { raw ->
                var index = 0; var total = 0L
                while (true) {
                    val size = input.readInt()
                    // Length and running total are checked before size + 16 bytes are allocated,
                    // so a forged length cannot force a huge buffer.
                    require(size in 0..CHUNK); total += size
                    require(total <= MAX_BYTES)
                    val encrypted = ByteArray(size + 16); input.readFully(encrypted)
                    val clear = cipher(Cipher.DECRYPT_MODE, secret, header, nonce, index, size)
                        .doFinal(encrypted)
                    // The terminator is authenticated like any record, and nothing may follow it.
                    // A stream with no terminator ends in EOF at readInt and throws.
                    if (size == 0) {
                        require(input.read() == -1)
                        break
                    }
                    raw.write(clear); index++
                }
            }
        } catch (error: Exception) {
            // With a password set, every error gets one message, so a wrong password and damage
            // look alike. Without one, the cause's message is kept.
            destination.delete()
            val message = if (password.isEmpty()) {
                error.message ?: "Резервная копия повреждена"
            } else {
                "Неверный пароль или резервная копия повреждена"
            }
            throw IllegalArgumentException(message, error)
        }
    }

    fun newPhotoKey(): ByteArray = ByteArray(32).also(SecureRandom()::nextBytes)

    /**
     * The id enters the AAD but is not stored, so decryptPhoto must receive the same id. For
     * example, 600,000 bytes become records of 262,144, 262,144, 75,712 and 0 bytes. An empty
     * array yields only the terminator.
     */
    fun encryptPhoto(destination: java.io.File, key: ByteArray,
                     id: String, bytes: ByteArray) {
        require(key.size == 32)
        val secret = SecretKeySpec(key, "AES")
        val nonce = ByteArray(8).also(SecureRandom()::nextBytes)
        val header = photoMagic + nonce + id.toByteArray(Charsets.US_ASCII)
        DataOutputStream(destination.outputStream().buffered()).use { out ->
            out.write(photoMagic); out.write(nonce)
            var offset = 0; var index = 0
            while (true) {
                val size = minOf(CHUNK, bytes.size - offset)
                out.writeInt(size)
                out.write(cipher(Cipher.ENCRYPT_MODE, secret, header, nonce, index, size)
                    .doFinal(bytes, offset, size))
                if (size == 0) break
                offset += size; index++
            }
        }
    }

    fun decryptPhoto(source: InputStream, key: ByteArray, id: String,
                     maxBytes: Int): ByteArray {
        try {
            val input = DataInputStream(source.buffered())
            val lead = ByteArray(8); input.readFully(lead)
            require(lead.contentEquals(photoMagic)) { "Неподдерживаемый формат фото в копии" }
            val nonce = ByteArray(8); input.readFully(nonce)
            val secret = SecretKeySpec(key, "AES")
            val header = photoMagic + nonce + id.toByteArray(Charsets.US_ASCII)
            val out = ByteArrayOutputStream()
            var index = 0
            while (true) {
                val size = input.readInt()
                // maxBytes bounds the accumulated output before each record is read or allocated.
                require(size in 0..CHUNK && out.size() + size <= maxBytes)
                val encrypted = ByteArray(size + 16); input.readFully(encrypted)
                val clear = cipher(Cipher.DECRYPT_MODE, secret, header, nonce, index, size)
                    .doFinal(encrypted)
                if (size == 0) break
                out.write(clear); index++
            }
            // After the terminator, any trailing byte makes the photo fail.
            require(input.read() == -1)
            return out.toByteArray()
        } catch (error: Exception) {
            throw IllegalArgumentException("Фото в резервной копии повреждено", error)
        }
    }

    /**
     * Copies until EOF and returns the byte count. The read that pushes total past max throws
     * before it is written, so output never gets more than max bytes.
     */
    fun copyBounded(input: InputStream, output: OutputStream,
                    max: Long = MAX_BYTES): Long {
        val buffer = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            val count = input.read(buffer)
            if (count < 0) return total
            total += count
            if (total > max) throw IllegalArgumentException("Резервная копия слишком большая")
            output.write(buffer, 0, count)
        }
    }
}
