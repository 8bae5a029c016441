/*
 * Exercises YandexDisk for one account: the OAuth connect flow, then copy upload, listing,
 * download and pruning, and the photo target built on it. connect runs first in each data test:
 * begin opens the authorize page, browse answers it with the redirect, and accept links the
 * account. Copies are BackupCrypto archives named with a millisecond timestamp and a UUID, and
 * list returns them newest first. A second account id checks that a callback only counts for the
 * account that began it.
 */
package ru.alranix.light.backup

import android.net.Uri
import java.io.File
import java.io.FileNotFoundException
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.alranix.light.testing.AppTestRunner
import ru.alranix.light.testing.browse

@RunWith(AppTestRunner::class)
class YandexDiskTest {
    private val app = RuntimeEnvironment.getApplication()
    private val disk = YandexDisk(app)

    /** Connects [ACCOUNT] as the app does: begin opens the authorize page, the "browser" brings its redirect back. */
    private fun connect() {
        disk.begin(ACCOUNT)
        // nextStartedActivity is the authorize intent that begin launched; browse returns the
        // redirect, whose Uri is the callback.
        val callback = requireNotNull(browse(shadowOf(app).nextStartedActivity)?.data)
        assertTrue(disk.isCallback(callback))
        disk.accept(callback, ACCOUNT)
        assertTrue(disk.linked(ACCOUNT))
    }

    @Test
    fun copiesAreSavedListedRestoredAndPruned() {
        connect()
        val start = System.currentTimeMillis()
        // Three copies with start+0, +1 and +2 ms in their names, each encrypted under its own
        // password.
        val copies = (0..2).map { index ->
            val file = File(app.cacheDir, "backup-${start + index}-${UUID.randomUUID()}.tucb")
            BackupCrypto.encrypt(file, "password $index") { it.write("copy $index".encodeToByteArray()) }
            disk.upload(ACCOUNT, file)
            file.name
        }
        // list is newest first; the filter keeps only this test's names.
        assertEquals(copies.reversed(), disk.list(ACCOUNT).filter { it in copies })

        val restored = File(app.cacheDir, "restored")
        disk.download(ACCOUNT, copies[2]).inputStream().use { BackupCrypto.decrypt(it, restored, "password 2") }
        assertEquals("copy 2", restored.readText())

        // Keeping 2 of 3 drops copies[0], the oldest, and leaves copies[2] then copies[1].
        disk.prune(ACCOUNT, 2)
        assertEquals(copies.drop(1).reversed(), disk.list(ACCOUNT))
    }

    @Test
    fun photosAreUploadedListedDownloadedAndDeleted() {
        connect()
        val target = YandexPhotoTarget(disk, ACCOUNT)
        // Both photos share one random key; each is encrypted with its id, and the id's bytes are
        // its content.
        val key = BackupCrypto.newPhotoKey()
        val ids = List(2) { UUID.randomUUID().toString() }
        ids.forEach { id ->
            val file = File(app.cacheDir, id).also { BackupCrypto.encryptPhoto(it, key, id, id.encodeToByteArray()) }
            target.write(id, file)
        }
        assertTrue(target.ids().containsAll(ids))

        val fetched = File(app.cacheDir, "fetched")
        target.read(ids[1], fetched)
        // Reading ids[1] back and decrypting it with the same key and id gives its original
        // content.
        assertArrayEquals(ids[1].encodeToByteArray(), BackupCrypto.decryptPhoto(fetched.inputStream(), key, ids[1], 1024))

        target.delete(ids[0])
        // After the delete only ids[1] is listed, and reading ids[0] fails with
        // FileNotFoundException.
        assertEquals(listOf(false, true), ids.map { it in target.ids() })
        assertThrows(FileNotFoundException::class.java) { target.read(ids[0], fetched) }
    }

    @Test
    fun callbackWithWrongStateOrForAnotherAccountIsRefused() {
        disk.begin(ACCOUNT)
        val sent = requireNotNull(shadowOf(app).nextStartedActivity.data)
        assertEquals("oauth.yandex.ru", sent.host)
        val state = requireNotNull(sent.getQueryParameter("state"))
        // Builds a redirect to YandexOAuth.REDIRECT carrying a dummy code and the given state.
        fun callback(state: String) = Uri.parse("${YandexOAuth.REDIRECT}?code=c&state=$state")
        assertTrue(disk.isCallback(callback(state)))
        // The right state on the authorize host is not a callback, because the address is not the
        // redirect.
        assertFalse(disk.isCallback(Uri.parse("https://oauth.yandex.ru/?state=$state")))

        // A changed state is refused; the right state under OTHER is refused with a message to
        // start over, and neither attempt links ACCOUNT.
        val wrong = assertThrows(IllegalArgumentException::class.java) { disk.accept(callback(state + "x"), ACCOUNT) }
        assertEquals("Не удалось подтвердить запрос подключения", wrong.message)
        val other = assertThrows(IllegalArgumentException::class.java) { disk.accept(callback(state), OTHER) }
        assertEquals("Начните подключение Яндекс Диска заново", other.message)
        assertFalse(disk.linked(ACCOUNT))
    }

    private companion object {
        const val ACCOUNT = "00000000-0000-4000-8000-000000000001"
        const val OTHER = "00000000-0000-4000-8000-000000000002"
    }
}
