package ru.alranix.light

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.ComposeHost
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.alranix.light.data.StoreFixture
import ru.alranix.light.shared.AppServices
import ru.alranix.light.shared.AppTheme
import ru.alranix.light.shared.LocalAppServices
import ru.alranix.light.shared.OrderFileDraft
import ru.alranix.light.shared.OrdersScreen
import ru.alranix.light.shared.SharedOrderFilesDialog
import ru.alranix.light.shared.WorkOrderDraft
import ru.alranix.light.shared.WorkOrderItemDraft
import ru.alranix.light.testing.AppTestRunner

@RunWith(AppTestRunner::class)
class OrderFilesTest {
    private val f = StoreFixture()
    private val store = f.store
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val files = OrderFileActions(activity)

    @After
    fun close() {
        ComposeHost.close()
        f.close()
    }

    private fun order(): Long {
        val client = f.client("Дента")
        f.await { store.createWorkOrder(client, WorkOrderDraft(null, "", "В работе", "01.02.2030", "", "", false, "", "single", "",
            listOf(WorkOrderItemDraft(null, "Коронка", 1, 1500)), emptyList()), it) }
        return store.allWorkOrders().single().id
    }

    private fun shared(name: String, bytes: ByteArray): Uri {
        val file = File(activity.cacheDir, "order-media/test/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        return FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
    }

    private fun show(content: @Composable () -> Unit) {
        ComposeHost.height = 2400
        val services = AppServices(pickOrderFiles = files::pick, decodeOrderPhoto = files::decodePhoto)
        activity.setContent { AppTheme(false) { CompositionLocalProvider(LocalAppServices provides services) { content() } } }
        settle()
    }

    private fun settle() = repeat(12) { shadowOf(Looper.getMainLooper()).idle(); ComposeHost.render(); Thread.sleep(15) }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun find(text: String): SemanticsNode? {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return ComposeHost.scene!!.semanticsOwners.flatMap { all(it.unmergedRootSemanticsNode) }.lastOrNull { node ->
            node.layoutInfo.isPlaced && node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
        }
    }

    private fun click(text: String) {
        val center = checkNotNull(find(text)) { "нет «$text»" }.boundsInRoot.center
        ComposeHost.click(center.x, center.y)
        settle()
    }

    @Test
    fun pickedFileIsAttachedOnTheOrderCardAndReadBack() {
        val id = order()
        val bytes = "solid scan".toByteArray()
        show { OrdersScreen(store) }
        click("№1 · Дента")
        click("Загрузить файл")
        // The system's document picker answers with the chosen file.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(shared("scan.stl", bytes)))
        settle()
        val file = store.workOrder(id).files.single()
        assertEquals("scan.stl", file.name)
        assertArrayEquals(bytes, f.await { store.readOrderFile(file.id, it) })
        assertNotNull(find("scan.stl"))
    }

    @Test
    fun photoIsDecodedToABoundedPreview() {
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        var preview: Result<ImageBitmap>? = null
        files.decodePhoto(png, 100) { preview = it }
        repeat(50) { if (preview == null) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
        val image = preview!!.getOrThrow()
        assertEquals(listOf(100, 50), listOf(image.width, image.height))
    }

    @Test
    fun sharedFileIsAttachedToTheChosenOrder() {
        val id = order()
        val intent = Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, shared("photo.jpg", byteArrayOf(1, 2, 3)))
        var drafts: List<OrderFileDraft>? = null
        files.incoming(intent) { drafts = it.getOrThrow() }
        repeat(50) { if (drafts == null) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
        show { SharedOrderFilesDialog(store, drafts!!.size, { orderId -> store.addOrderFiles(orderId, drafts!!) {} }, {}) }
        assertNotNull(find("Прикрепить 1 файл к наряду"))
        click("№1 · Дента · ")
        settle()
        assertEquals("photo.jpg", store.workOrder(id).files.single().name)
    }
}
