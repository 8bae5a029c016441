/*
 * Exercises OrderFileActions together with the work-order screens and store that Scene provides:
 * picking a file for an order through the system picker, decoding a photo into a bounded preview,
 * and attaching files shared into the app. Test files are written under the cache's order-media
 * folder and passed as FileProvider URIs, so the actions read them by content URI as they would a
 * real pick. The local show overload injects AppServices whose pick and decode are the real
 * OrderFileActions methods, so the screens use them.
 */
package ru.alranix.light

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ComposeHost
import androidx.compose.runtime.Composable
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.alranix.light.data.Scene
import ru.alranix.light.network.await
import ru.alranix.light.shared.AppServices
import ru.alranix.light.shared.OrdersScreen
import ru.alranix.light.shared.SharedOrderFilesDialog
import ru.alranix.light.shared.WorkOrderDraft
import ru.alranix.light.shared.WorkOrderItemDraft

class OrderFilesTest : Scene(rounds = 12, pause = 15) {
    /**
     * A plain FragmentActivity hosts the screens; MainActivity is not involved.
     */
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val files = OrderFileActions(activity)

    /**
     * Creates one client and one order with one item; single() requires it to be the only order,
     * which is why later labels read "№1".
     */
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
        // The host's height is set before showing, so the screens are laid out at a fixed size.
        ComposeHost.height = 2400
        show(AppServices(pickOrderFiles = files::pick, decodeOrderPhoto = files::decodePhoto), activity, content)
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
        // Answers the picker started by "Загрузить файл" with the shared file's URI; idle lets the
        // attachment finish before the store is read.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(shared("scan.stl", bytes)))
        idle()
        val file = store.workOrder(id).files.single()
        assertEquals("scan.stl", file.name)
        // The stored attachment reads back byte for byte.
        assertArrayEquals(bytes, f.await { store.readOrderFile(file.id, it) })
        assertNotNull(find("scan.stl"))
    }

    @Test
    fun photoIsDecodedToABoundedPreview() {
        // A 400×200 PNG is built with the JVM's ImageIO.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val image = await { files.decodePhoto(png, 100, it) }.getOrThrow()
        // With a bound of 100, the 400×200 image scales to 100×50: the longer side meets the bound
        // and the aspect ratio is kept.
        assertEquals(listOf(100, 50), listOf(image.width, image.height))
    }

    @Test
    fun sharedFileIsAttachedToTheChosenOrder() {
        val id = order()
        // A share intent with one image as EXTRA_STREAM, as another app would send it.
        val intent = Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, shared("photo.jpg", byteArrayOf(1, 2, 3)))
        val drafts = await { files.incoming(intent, it) }.getOrThrow()
        // The dialog is given the draft count for its title, and choosing an order adds the drafts
        // to that order.
        show { SharedOrderFilesDialog(store, drafts.size, { orderId -> store.addOrderFiles(orderId, drafts) {} }, {}) }
        assertNotNull(find("Прикрепить 1 файл к наряду"))
        click("№1 · Дента · ")
        idle()
        assertEquals("photo.jpg", store.workOrder(id).files.single().name)
    }
}
