/*
 * Example of the preview control: lays out an AlienWatchView, makes one analog and one digital
 * preview from the bundled assets, and writes each to a PNG under target/.
 * Run: mvn -B test -Dtest=AlienWatchViewExample
 */
package lanratra.alienufowatchfaces.spaceshipalienwatchface.customviews

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import lanratra.alienufowatchfaces.spaceshipalienwatchface.R
import lanratra.alienufowatchfaces.spaceshipalienwatchface.save
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** Creates the view, runs `first` on it, and lays it out at width × height, as its parent would. */
fun layOutWatchView(width: Int = 400, height: Int = 450, first: AlienWatchView.() -> Unit = {}): AlienWatchView {
    // Created with no attributes.
    val view = AlienWatchView(RuntimeEnvironment.getApplication(), null)
    // Runs before measuring, so settings that change the layout are in place when it is laid out.
    view.first()
    // EXACTLY specs make the view take exactly width × height.
    view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    view.layout(0, 0, width, height)
    return view
}

fun AlienWatchView.setAlienAnalogPreview() = setAnalogPreview(
    "alien_bg.png", "alien_hour.png", "alien_minute.png", "alien_second.png", "alien_complication.png",
    51, 52, 124, 1, 1, R.drawable.battery, R.drawable.com_steps, "#4deb4d"
)

fun AlienWatchView.setAlienDigitalPreview(isBottom: Boolean = true, is24Hour: Boolean = true) = setDigitalPreview(
    "alien_bg.png", "alien_myttf.ttf", 300f, 308f, 636f, 560f, 636f, 378f, 834f, 140, 40,
    R.drawable.battery, R.drawable.com_steps, "#05F1C9", isBottom, is24Hour
)

fun AlienWatchView.render(): Bitmap {
    // Sized from the laid-out view; before layout the size is 0 and createBitmap throws.
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    draw(Canvas(bitmap))
    return bitmap
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AlienWatchViewExample {

    @Test
    fun run() {
        val view = layOutWatchView()
        view.setAlienAnalogPreview()
        view.updateShortCutVisible(true)
        save(view.render(), "preview-analog")
        view.setAlienDigitalPreview()
        save(view.render(), "preview-digital")
    }
}
