// Stand-in for androidx.activity.compose.setContent (Compose for Android is not served here): the content is
// composed by Compose Desktop in an ImageComposeScene owned by the Android main thread (Robolectric's), so
// effects, clicks and keys run where Android runs them. Mode "headless" (tests drive the scene through
// ComposeHost) or "swing" (each frame shown in a phone-size JFrame whose mouse, wheel and key events are
// posted to the main looper; Escape acts as Android's back).
package androidx.activity.compose

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Density
import java.awt.Component
import java.awt.Dimension
import java.awt.Graphics
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.KeyListener
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.image.BufferedImage
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Delay
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.InternalCoroutinesApi
import org.jetbrains.skia.Image
import ru.alranix.light.shared.backFromEscape

fun ComponentActivity.setContent(content: @Composable () -> Unit) = ComposeHost.show(this, content)

/** The scene of the activity that set its content last (main thread only). */
object ComposeHost {
    var mode: String = System.getProperty("app.host", "headless")
    var width = 400
    var height = 720
    var scene: ImageComposeScene? = null
        private set
    var activity: ComponentActivity? = null
        private set
    @Volatile var frame: JFrame? = null
        private set
    private var panel: ScenePanel? = null
    private val keySource = object : Component() {}
    /** Offers Escape to an open dialog or popup before the activity, as Android's dialog windows take back first (set by the launcher). */
    var dialogBack: () -> Boolean = { false }

    fun show(activity: ComponentActivity, content: @Composable () -> Unit) {
        close()
        this.activity = activity
        // As on Android, the content's view is the activity's content view, made with the activity as its context.
        val view = View(activity).also(activity::setContentView)
        scene = ImageComposeScene(width, height, Density(1f), coroutineContext = MainLooperDispatcher) {
            CompositionLocalProvider(LocalContext provides activity, LocalView provides view) { content() }
        }
        if (mode == "swing") SwingUtilities.invokeAndWait { openFrame(activity, scene!!) }
    }

    fun render(): Image = scene!!.render(System.nanoTime())

    /** Renders the scene into the window when something changed; returns false once the window is closed. */
    fun renderPending(): Boolean {
        val scene = scene ?: return false
        val panel = panel ?: return false
        if (panel.image == null || scene.hasInvalidations()) {
            panel.image = render().toComposeImageBitmap().toAwtImage()
            panel.repaint()
        }
        return frame?.isDisplayable == true
    }

    fun click(x: Float, y: Float) {
        val primary = PointerButtons(isPrimaryPressed = true)
        scene!!.sendPointerEvent(PointerEventType.Press, Offset(x, y), buttons = primary, button = PointerButton.Primary)
        scene!!.sendPointerEvent(PointerEventType.Release, Offset(x, y), buttons = PointerButtons(), button = PointerButton.Primary)
    }

    fun type(text: String) = text.forEach {
        key(KeyEvent(keySource, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, it))
    }

    /** A window key event; an Escape press that the content leaves unhandled is Android's back. */
    @OptIn(InternalComposeUiApi::class) // the AWT event is handed on as Compose Desktop's own window does
    fun key(event: KeyEvent) {
        val type = when (event.id) { KeyEvent.KEY_PRESSED -> KeyEventType.KeyDown; KeyEvent.KEY_RELEASED -> KeyEventType.KeyUp; else -> KeyEventType.Unknown }
        val compose = androidx.compose.ui.input.key.KeyEvent(Key(event.keyCode, event.keyLocation), type, event.keyChar.code,
            event.isControlDown, event.isMetaDown, event.isAltDown, event.isShiftDown, event)
        val handled = scene?.sendKeyEvent(compose) ?: return
        if (!handled && event.id == KeyEvent.KEY_PRESSED && event.keyCode == KeyEvent.VK_ESCAPE) {
            if (dialogBack()) return
            backFromEscape = true
            try { @Suppress("DEPRECATION") activity?.onBackPressed() } finally { backFromEscape = false }
        }
    }

    fun close() {
        scene?.close()
        scene = null
        frame?.let { SwingUtilities.invokeLater(it::dispose) }
        frame = null
        panel = null
    }

    private fun openFrame(activity: ComponentActivity, scene: ImageComposeScene) {
        val main = Handler(Looper.getMainLooper())
        val panel = ScenePanel()
        panel.preferredSize = Dimension(width, height)
        panel.isFocusable = true
        panel.focusTraversalKeysEnabled = false
        val mouse = object : MouseAdapter() {
            fun post(e: MouseEvent, type: PointerEventType, button: PointerButton? = null) {
                val mask = e.modifiersEx
                val buttons = PointerButtons(
                    isPrimaryPressed = mask and InputEvent.BUTTON1_DOWN_MASK != 0,
                    isSecondaryPressed = mask and InputEvent.BUTTON3_DOWN_MASK != 0,
                    isTertiaryPressed = mask and InputEvent.BUTTON2_DOWN_MASK != 0,
                )
                val delta = if (e !is MouseWheelEvent) Offset.Zero
                    else if (e.isShiftDown) Offset(e.preciseWheelRotation.toFloat(), 0f) else Offset(0f, e.preciseWheelRotation.toFloat())
                val position = Offset(e.x.toFloat(), e.y.toFloat())
                // The left button is a finger, as on an emulator: its press, drag and release are touches, so
                // lists scroll by dragging; hover, the wheel and the other buttons stay mouse events.
                val finger = e !is MouseWheelEvent && (e.button == MouseEvent.BUTTON1 || e.button == MouseEvent.NOBUTTON && mask and InputEvent.BUTTON1_DOWN_MASK != 0)
                val pointer = if (finger) PointerType.Touch else PointerType.Mouse
                main.post { if (this@ComposeHost.scene === scene) scene.sendPointerEvent(type, position, delta, type = pointer, buttons = buttons, nativeEvent = e, button = button) }
            }
            fun button(e: MouseEvent) = when (e.button) {
                MouseEvent.BUTTON1 -> PointerButton.Primary
                MouseEvent.BUTTON2 -> PointerButton.Tertiary
                else -> PointerButton.Secondary
            }
            override fun mousePressed(e: MouseEvent) {
                panel.requestFocusInWindow()
                // A finger does not hover: the mouse's hover ends where a touch begins, so no hover highlight outlives the touch.
                if (e.button == MouseEvent.BUTTON1) main.post { if (this@ComposeHost.scene === scene) scene.sendPointerEvent(PointerEventType.Exit, Offset(e.x.toFloat(), e.y.toFloat()), type = PointerType.Mouse) }
                post(e, PointerEventType.Press, button(e))
            }
            override fun mouseReleased(e: MouseEvent) = post(e, PointerEventType.Release, button(e))
            override fun mouseMoved(e: MouseEvent) = post(e, PointerEventType.Move)
            override fun mouseDragged(e: MouseEvent) = post(e, PointerEventType.Move)
            override fun mouseEntered(e: MouseEvent) = post(e, PointerEventType.Enter)
            override fun mouseExited(e: MouseEvent) = post(e, PointerEventType.Exit)
            override fun mouseWheelMoved(e: MouseWheelEvent) = post(e, PointerEventType.Scroll)
        }
        panel.addMouseListener(mouse)
        panel.addMouseMotionListener(mouse)
        panel.addMouseWheelListener(mouse)
        panel.addKeyListener(object : KeyListener {
            fun post(e: KeyEvent) { main.post { if (this@ComposeHost.scene === scene) key(e) } }
            override fun keyPressed(e: KeyEvent) = post(e)
            override fun keyReleased(e: KeyEvent) = post(e)
            override fun keyTyped(e: KeyEvent) = post(e)
        })
        val frame = JFrame(activity.title?.toString() ?: "app")
        frame.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        frame.isResizable = false
        frame.contentPane.add(panel)
        frame.pack()
        frame.setLocation(40, 20)
        frame.addWindowListener(object : WindowAdapter() {
            // Closing the window finishes its activity; a frame closed because a recreated activity opened its own does not.
            override fun windowClosed(e: WindowEvent) { main.post { if (this@ComposeHost.activity === activity && !activity.isFinishing) activity.finish() } }
        })
        frame.isVisible = true
        panel.requestFocusInWindow()
        this.panel = panel
        this.frame = frame
    }
}

private class ScenePanel : JPanel() {
    @Volatile var image: BufferedImage? = null
    override fun paintComponent(g: Graphics) { super.paintComponent(g); image?.let { g.drawImage(it, 0, 0, null) } }
}

/** Like Dispatchers.Main.immediate of kotlinx-coroutines-android: the main looper; delay() follows its clock. */
@OptIn(InternalCoroutinesApi::class, ExperimentalCoroutinesApi::class)
object MainLooperDispatcher : CoroutineDispatcher(), Delay {
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    override fun isDispatchNeeded(context: CoroutineContext) = Looper.myLooper() !== Looper.getMainLooper()
    override fun dispatch(context: CoroutineContext, block: Runnable) { handler.post(block) }
    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
        val resume = Runnable { with(continuation) { resumeUndispatched(Unit) } }
        handler.postDelayed(resume, timeMillis)
        continuation.invokeOnCancellation { handler.removeCallbacks(resume) }
    }
}
