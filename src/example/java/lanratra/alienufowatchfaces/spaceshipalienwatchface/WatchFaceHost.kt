/*
 * The start: plays the Wear OS host's part for AlienWatchFace and no more. It creates the service as
 * Android would, creates its engine on a SurfaceHolder over the bitmap of a round 454 px screen,
 * drives it as the system does, and writes the frames to PNG files under target/. Then, as Play
 * services would, it hands the listener service one message and writes the next frame.
 * Run: mvn -B test -Dtest=WatchFaceHost
 */
package lanratra.alienufowatchfaces.spaceshipalienwatchface

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Bundle
import android.os.Looper
import android.view.SurfaceHolder
import android.view.WindowInsets
import com.google.android.gms.wearable.MessageEvent
import java.io.File
import java.time.Duration
import lanratra.alienufowatchfaces.spaceshipalienwatchface.service.AlienBGWearableListenerService
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.doAnswer
import org.mockito.Mockito.mock
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A face on its screen: the engine the host drives and the pixels that it drew last. */
class FaceOnScreen(val service: AlienWatchFace, val engine: AlienWatchFace.Engine, val screen: Bitmap) {

    /** Lets the clock move on so that the frames asked for are drawn; returns the screen. */
    fun frame(millis: Long = 40): Bitmap {
        // Moves the paused main looper's clock on, running the frames posted in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        // Always the same bitmap, so a caller who keeps it sees later frames too; copy it to keep
        // one frame.
        return screen
    }

    fun pixel(x: Int, y: Int) = screen.getPixel(x, y)

    companion object {
        const val SIZE = 454

        /** Creates and starts the face as the Wear OS host does; run it on Robolectric's main thread. */
        fun start(): FaceOnScreen {
            val service = Robolectric.buildService(AlienWatchFace::class.java).create().get()
            val engine = service.onCreateEngine() as AlienWatchFace.Engine
            val screen = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
            // Pixels that no frame draws stay black.
            screen.eraseColor(Color.BLACK)
            val holder = mock(SurfaceHolder::class.java)
            // Every frame draws over the last one on the same bitmap.
            doAnswer { Canvas(screen) }.`when`(holder).lockCanvas()
            doAnswer { Rect(0, 0, SIZE, SIZE) }.`when`(holder).surfaceFrame
            // The engine gets its properties, surface size and round insets before it is made
            // visible, so its first frame is laid out for the round screen.
            engine.onCreate(holder)
            engine.onPropertiesChanged(Bundle())
            engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, SIZE, SIZE)
            engine.onApplyWindowInsets(WindowInsets.Builder().setRound(true).build())
            engine.onVisibilityChanged(true)
            // The first frame is already drawn when start returns.
            return FaceOnScreen(service, engine, screen).also { it.frame() }
        }

        /** Hands the listener service one message as Play services would. */
        fun message(path: String, text: String) {
            val event = mock(MessageEvent::class.java)
            doAnswer { path }.`when`(event).path
            doAnswer { text.toByteArray() }.`when`(event).data
            // A new listener service for each message, created as Android creates it.
            Robolectric.buildService(AlienBGWearableListenerService::class.java).create().get().onMessageReceived(event)
        }
    }
}

/** Writes the bitmap to target/NAME.png, for a person to look at, and prints its path. */
fun save(bitmap: Bitmap, name: String) {
    val file = File("target/$name.png")
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("wrote ${file.absolutePath}")
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMovie::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WatchFaceHost {

    @Test
    fun run() {
        // Made before the face starts, on this thread, so the face's Wearable calls get this one
        // node.
        PlayServicesStandIn(listOf(PlayServicesStandIn.node("watch-phone"))).use {
            val face = FaceOnScreen.start()
            save(face.frame(), "face-interactive")
            // In ambient the tick handler stops, so onTimeTick asks for the frame.
            face.engine.onAmbientModeChanged(true)
            face.engine.onTimeTick()
            save(face.frame(), "face-ambient")
            face.engine.onAmbientModeChanged(false)
            FaceOnScreen.message("/message_path", "toggleShort_true_1_2_3_4")
            save(face.frame(), "face-shortcuts")
        }
    }
}
