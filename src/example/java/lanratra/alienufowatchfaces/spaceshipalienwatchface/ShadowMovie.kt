/*
 * Stand-in for Android's GIF decoder behind android.graphics.Movie, which Robolectric does not
 * implement (its decodeStream answers null): a Robolectric shadow that decodes the GIF's frames and
 * their delays with the JDK's ImageIO and draws the frame that setTime chose.
 */
package lanratra.alienufowatchfaces.spaceshipalienwatchface

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Movie
import java.awt.image.BufferedImage
import java.io.InputStream
import javax.imageio.ImageIO
import javax.imageio.metadata.IIOMetadataNode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(Movie::class)
class ShadowMovie {
    private val frames = ArrayList<Bitmap>()
    /** When each frame starts, in ms from the start of the clip. */
    private val starts = ArrayList<Int>()
    private var duration = 0
    private var time = 0

    /**
     * Size comes from the first frame; a GIF with no frames throws here.
     */
    @Implementation
    fun width() = frames[0].width

    @Implementation
    fun height() = frames[0].height

    @Implementation
    fun duration() = duration

    @Implementation
    fun setTime(relativeMilliseconds: Int): Boolean {
        time = relativeMilliseconds
        return true
    }

    @Implementation
    fun draw(canvas: Canvas, x: Float, y: Float) {
        // The last frame that starts at or before the time; times past the duration keep the last
        // frame and negative times give the first. Starts 0 and 100 ms: time 150 draws frame 1,
        // time 400 still frame 1.
        val index = starts.indexOfLast { it <= time }.coerceAtLeast(0)
        canvas.drawBitmap(frames[index], x, y, null)
    }

    private fun decode(input: InputStream) {
        val reader = ImageIO.getImageReadersByFormatName("gif").next()
        reader.input = ImageIO.createImageInputStream(input)
        // Sized from the first frame and never cleared, so each frame keeps what earlier frames
        // left outside its own area.
        var canvas: BufferedImage? = null
        for (i in 0 until reader.getNumImages(true)) {
            val image = reader.read(i)
            val root = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0") as IIOMetadataNode
            val descriptor = root.getElementsByTagName("ImageDescriptor").item(0) as IIOMetadataNode
            val control = root.getElementsByTagName("GraphicControlExtension").item(0) as IIOMetadataNode?
            if (canvas == null) canvas = BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_ARGB)
            // Each frame is laid over the ones before it at its own offset.
            canvas.createGraphics().apply {
                drawImage(image, descriptor.getAttribute("imageLeftPosition").toInt(), descriptor.getAttribute("imageTopPosition").toInt(), null)
                dispose()
            }
            // The pixels are copied now, so later frames drawn on the canvas don't change this
            // frame's bitmap.
            val pixels = canvas.getRGB(0, 0, canvas.width, canvas.height, null, 0, canvas.width)
            frames.add(Bitmap.createBitmap(pixels, canvas.width, canvas.height, Bitmap.Config.ARGB_8888))
            starts.add(duration)
            // GIF delays are in hundredths of a second: delayTime 5 adds 50 ms. A frame without a
            // control block adds none and starts with the next one.
            duration += 10 * (control?.getAttribute("delayTime")?.toInt() ?: 0)
        }
    }

    companion object {
        @JvmStatic
        @Implementation
        fun decodeStream(input: InputStream?): Movie? {
            // A null stream gives no movie.
            input ?: return null
            // The Movie is built through its long constructor only to have an instance; the shadow
            // holds the frames.
            val movie = ReflectionHelpers.callConstructor(Movie::class.java, ClassParameter.from(Long::class.javaPrimitiveType, 1L))
            Shadow.extract<ShadowMovie>(movie).decode(input)
            return movie
        }
    }
}
