package ru.alranix.light.shared

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.ComposeHost
import androidx.activity.compose.setContent
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.alranix.light.data.StoreFixture
import ru.alranix.light.testing.AppTestRunner

@RunWith(AppTestRunner::class)
class BackupScreenTest {
    private val fixture = StoreFixture("backup-screen.db")

    @After fun close() { ComposeHost.close(); fixture.close() }

    private fun idle() = repeat(3) { shadowOf(Looper.getMainLooper()).idle(); ComposeHost.render() }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(): List<SemanticsNode> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return ComposeHost.scene!!.semanticsOwners.flatMap { all(it.unmergedRootSemanticsNode) }.filter { it.layoutInfo.isPlaced }
    }

    private fun find(text: String) = nodes().lastOrNull { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }

    private fun click(text: String) {
        val center = checkNotNull(find(text)) { "нет «$text»" }.boundsInRoot.center
        ComposeHost.click(center.x, center.y)
        idle()
    }

    @Test
    fun shellOpensTheBackupScreenWithItsCards() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { AppTheme(false) { HomeScreen(fixture.store, activity.getSharedPreferences("shell", 0)) } }
        idle()
        click("Ещё")
        click("Резервная копия")
        listOf("Сохранить копию", "Защита копии", "Восстановить данные", "Фото в копии", "Фото на телефоне", "Хранение", "Автоматические копии",
            "Сохранить в папку на телефоне", "Использовать пароль").forEach { assertNotNull(it, find(it)) }
    }
}
