/*
 * Checks BackupCrypto's archives. A 300 KiB patterned payload encrypted with a password decrypts
 * to the same bytes, and a wrong password is refused without leaving an output file. A copy whose
 * writer failed midway cannot be decrypted, and an empty password gives a copy whose altered last
 * byte is caught as damage. encrypt streams the payload through a writer callback, and decrypt
 * reads a stream into a target file.
 */
package ru.alranix.light.backup

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import ru.alranix.light.testing.AppTestRunner
import java.io.File
import java.io.IOException

@RunWith(AppTestRunner::class)
class BackupCryptoTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * 307 200 patterned bytes (index*31 mod 251), so any lost or altered byte shows in the
     * comparison.
     */
    private val data = ByteArray(300 * 1024) { (it * 31 % 251).toByte() }

    @Test
    fun encryptedCopyIsReadBackAndWrongPasswordRefused() {
        val archive = folder.newFile("backup.tucb")
        BackupCrypto.encrypt(archive, "correct horse") { it.write(data) }
        val restored = File(folder.root, "restored")
        BackupCrypto.decrypt(archive.inputStream(), restored, "correct horse")
        assertArrayEquals(data, restored.readBytes())

        val wrong = File(folder.root, "wrong")
        val error = assertThrows(IllegalArgumentException::class.java) {
            BackupCrypto.decrypt(archive.inputStream(), wrong, "wrong password")
        }
        assertEquals("Неверный пароль или резервная копия повреждена", error.message)
        // A failed decryption must not leave an output file behind.
        assertFalse(wrong.exists())
    }

    @Test
    fun copyCutOffByAFailingWriterIsRefused() {
        val archive = folder.newFile("cut.tucb")
        assertThrows(IOException::class.java) {
            // The writer throws after writing all the data, so encrypt fails with IOException and
            // the archive is left unfinished.
            BackupCrypto.encrypt(archive, "correct horse") { it.write(data); throw IOException("Нет места") }
        }
        assertThrows(IllegalArgumentException::class.java) {
            BackupCrypto.decrypt(archive.inputStream(), File(folder.root, "cut"), "correct horse")
        }
    }

    @Test
    fun plainCopyWithBrokenChecksumRefused() {
        val archive = folder.newFile("backup.tucp")
        BackupCrypto.encrypt(archive, "") { it.write(data) }
        // Adds one to the last byte, wrapping within the byte range, to break the checksum.
        val bytes = archive.readBytes().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        archive.writeBytes(bytes)
        val error = assertThrows(IllegalArgumentException::class.java) {
            BackupCrypto.decrypt(archive.inputStream(), File(folder.root, "plain"), "")
        }
        // With no password the message speaks only of damage, not of a wrong password.
        assertEquals("Резервная копия повреждена", error.message)
    }
}
