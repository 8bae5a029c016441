package ru.alranix.light.backup

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.alranix.light.testing.AppTestRunner

@RunWith(AppTestRunner::class)
class YandexDiskTest {
    @Test
    fun callbackWithWrongStateOrForAnotherAccountIsRefused() {
        val app = RuntimeEnvironment.getApplication()
        val disk = YandexDisk(app)
        disk.begin(ACCOUNT)
        val sent = requireNotNull(shadowOf(app).nextStartedActivity.data)
        assertEquals("oauth.yandex.ru", sent.host)
        val state = requireNotNull(sent.getQueryParameter("state"))
        fun callback(state: String) = Uri.parse("${YandexOAuth.REDIRECT}?code=c&state=$state")
        assertTrue(disk.isCallback(callback(state)))
        assertFalse(disk.isCallback(Uri.parse("https://oauth.yandex.ru/?state=$state")))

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
