/*
 * Renders AlienWatchView under Robolectric's native graphics and checks the drawn bitmap for the
 * analog and digital previews, redraw scheduling, complication slot bounds, text sizes and
 * typeface. Each test lays out a view, applies a preview or setter, calls render and samples the
 * bitmap with getPixel, close and count. Expected hand angles come from the view's own mCalendar,
 * so they match the time the view actually drew. Drawable bounds are view-local and sit 20 px left
 * and 45 px above the same spot in the rendered bitmap.
 */
package lanratra.alienufowatchfaces.spaceshipalienwatchface.customviews

import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import java.text.SimpleDateFormat
import android.widget.FrameLayout
import java.util.Calendar
import java.util.concurrent.TimeUnit
import lanratra.alienufowatchfaces.spaceshipalienwatchface.R
import lanratra.alienufowatchfaces.spaceshipalienwatchface.close
import lanratra.alienufowatchfaces.spaceshipalienwatchface.count
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AlienWatchViewTest {
    /**
     * Reference colours compared with close: green for analog slots, teal for digital text and
     * slots, red for the second hand.
     */
    private val green = Color.parseColor("#4deb4d")
    private val teal = Color.parseColor("#05F1C9")
    private val red = Color.rgb(230, 30, 30)

    /** The view pixel `radius` px from the face centre (200, 225) towards `degrees`, clockwise from 12. */
    private fun AlienWatchView.handPixel(bitmap: android.graphics.Bitmap, degrees: Double, radius: Int): Int {
        // Degrees run clockwise from 12, so x grows with sin and y shrinks with cos: 90° at radius
        // 140 samples (340, 225), and 0° samples (200, 85).
        val angle = Math.toRadians(degrees)
        return bitmap.getPixel((200 + radius * Math.sin(angle)).toInt(), (225 - radius * Math.cos(angle)).toInt())
    }

    @Test
    fun analogPreviewDrawsTheCentredFaceHandsAndComplications() {
        val view = layOutWatchView()
        view.setAlienAnalogPreview()
        val screen = view.render()
        assertTrue(close(screen.getPixel(22, 47), Color.rgb(18, 28, 84)))
        assertTrue(close(screen.getPixel(378, 402), Color.rgb(18, 28, 84)))
        // Outside the round face the bitmap must stay fully transparent.
        assertEquals(0, Color.alpha(screen.getPixel(18, 43)))
        val c = view.mCalendar
        // Six degrees per second, including the fraction: 15.5 s gives 93°.
        val second = (c[Calendar.SECOND] + c[Calendar.MILLISECOND] / 1000.0) * 6
        val minute = c[Calendar.MINUTE] * 6.0
        assertTrue(close(view.handPixel(screen, second, 140), red))
        val minutePixel = view.handPixel(screen, minute, 110)
        // Either colour is accepted, which covers the second hand lying over the minute hand at
        // the sampled point.
        assertTrue(close(minutePixel, Color.rgb(255, 221, 0)) || close(minutePixel, red))
        assertTrue(screen.count(green, Rect(98, 318, 170, 390)) > 2000)
        assertTrue(screen.count(green, Rect(230, 318, 302, 390)) > 2000)
    }

    @Test
    fun aPreviewSetBeforeLayoutIsDrawnAtTheLaidOutSize() {
        val view = layOutWatchView { setAlienAnalogPreview() }
        val screen = view.render()
        assertTrue(close(screen.getPixel(22, 47), Color.rgb(18, 28, 84)))
        val c = view.mCalendar
        val second = (c[Calendar.SECOND] + c[Calendar.MILLISECOND] / 1000.0) * 6
        assertTrue(close(view.handPixel(screen, second, 140), red))
        // Just past the hand's tip, at radius 170, there must be no red, so the hand was sized for
        // the laid-out view and not for the size before layout.
        assertFalse(close(view.handPixel(screen, second, 170), red))
        assertTrue(screen.count(green, Rect(98, 318, 170, 390)) > 2000)
    }

    @Test
    fun theViewRedrawsEachFrameOnlyWhileAttached() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val parent = FrameLayout(activity).also { activity.setContentView(it) }
        val view = AlienWatchView(activity, null)
        // Clears the shadow's invalidated flag, lets 100 ms of main-looper time pass, then reports
        // whether the view invalidated itself in that window.
        fun redrawn(): Boolean {
            shadowOf(view).clearWasInvalidated()
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            return shadowOf(view).wasInvalidated()
        }
        parent.addView(view)
        assertTrue(redrawn())
        parent.removeView(view)
        assertFalse(redrawn())
        parent.addView(view)
        assertTrue(redrawn())
    }

    @Test
    fun digitalPreviewDrawsTimeDateSlotsAndLabels() {
        val view = layOutWatchView()
        view.setAlienDigitalPreview()
        val screen = view.render()
        // The bottom layout must show the calendar time in 24-hour HH:mm form.
        assertEquals(SimpleDateFormat("HH:mm").format(view.mCalendar.time), view.dynamicLayout_bottom.text.toString())
        assertTrue(screen.count(teal, Rect(100, 268, 300, 330)) > 300)
        assertTrue(screen.count(teal, Rect(100, 338, 300, 360)) > 30)
        // Offsetting the view-local bounds by (20, 45) maps them into the bitmap: left 78 becomes
        // 98.
        val slot = Rect(view.leftComplicationDrawable!!.bounds).apply { offset(20, 45) }
        assertTrue(screen.count(teal, slot) > 1000)
        view.updateComplicationVisible(false)
        assertEquals(0, view.render().count(teal, slot))

        view.setTopLeft("ALARM")
        view.setBottomLeft("FLASH")
        view.updateShortCutVisible(true)
        val labels = view.render()
        assertTrue(labels.count(Color.WHITE, Rect(35, 100, 100, 180)) > 10)
        // The upper-left label area needs some white, while the lower-left area must have none.
        assertEquals(0, labels.count(Color.WHITE, Rect(35, 280, 100, 340)))
    }

    @Test
    fun digitalPreviewFallsBackToTheBundledBackgroundAndSwapsOneFrame() {
        val view = layOutWatchView()
        // missing.png does not exist, so the face must fall back to the bundled background colour
        // checked next.
        view.setDigitalPreview("missing.png", "alien_myttf.ttf", 300f, 308f, 636f, 560f, 636f, 378f, 834f, 140, 40, R.drawable.battery, R.drawable.com_steps, "#05F1C9", true, true)
        assertTrue(close(view.render().getPixel(22, 47), Color.rgb(10, 70, 60)))
        val left = view.leftComplicationDrawable
        val right = view.rightComplicationDrawable
        // Only the left drawable is rebuilt: the right keeps its identity, and the new left takes
        // leftValueDrawable's bounds.
        view.updateComplications(R.drawable.battery, R.drawable.com_steps, "#05F1C9", true, 1, false, "alien_complication.png")
        assertSame(right, view.rightComplicationDrawable)
        assertNotSame(left, view.leftComplicationDrawable)
        assertEquals(view.leftValueDrawable!!.bounds, view.leftComplicationDrawable!!.bounds)
    }

    @Test
    fun slotBoundsFollowTheLayout() {
        val view = layOutWatchView()
        view.setAlienAnalogPreview()
        assertEquals(Rect(78, 273, 150, 345), view.leftComplicationDrawable!!.bounds)
        assertEquals(Rect(210, 273, 282, 345), view.rightComplicationDrawable!!.bounds)
        view.setAlienDigitalPreview(isBottom = false, is24Hour = false)
        assertTrue(view.leftComplicationDrawable!!.bounds.isEmpty)
        val right = view.rightComplicationDrawable!!.bounds
        assertEquals(80, right.width())
        // Expected top is 360 * 300 / 1024 ≈ 105.5, minus one seventh of the hour layout height,
        // within 1 px.
        assertEquals(360 * 300 / 1024f - view.dynamicLayout_hour.height / 7f, right.top.toFloat(), 1f)
        assertEquals(view.x1 + view.dynamicLayout_hour.width / 2f, right.exactCenterX(), 1f)
        // With is24Hour false, the hour text is 12-hour hh, read after render has updated the
        // layout.
        assertEquals(SimpleDateFormat("hh").format(Calendar.getInstance().time), run { view.render(); view.dynamicLayout_hour.text.toString() })
    }

    @Test
    fun textDataAndTypefaceTakeEffectAsWritten() {
        val view = layOutWatchView()
        view.setTextData("12_34_56")
        // The underscore-separated string maps in order to the battery, time and date text sizes.
        assertEquals(listOf(12, 34, 56), listOf(view.batteryTextSize, view.timeTextSize, view.dateTextSize))
        view.setTypeFace("alien_myttf.ttf")
        val font = view.timePaint.typeface
        // An unknown font file must leave the previously loaded typeface on both timePaint and the
        // view.
        view.setTypeFace("missing.ttf")
        assertSame(font, view.timePaint.typeface)
        assertSame(font, view.typeface)
    }
}
