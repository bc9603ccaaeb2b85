package lanratra.alienufowatchfaces.spaceshipalienwatchface

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import java.io.File
import kotlin.math.abs
import org.robolectric.RuntimeEnvironment

/**
 * Alpha is ignored; each of red, green and blue may differ by up to the tolerance.
 */
fun close(pixel: Int, color: Int, tolerance: Int = 12) =
    abs(Color.red(pixel) - Color.red(color)) <= tolerance && abs(Color.green(pixel) - Color.green(color)) <= tolerance &&
        abs(Color.blue(pixel) - Color.blue(color)) <= tolerance

/** How many pixels of the bitmap inside the rect are close to the colour. */
fun Bitmap.count(color: Int, rect: Rect = Rect(0, 0, width, height)): Int {
    var n = 0
    // The rect is clipped to the bitmap, so only its overlap with the bitmap is counted.
    for (x in maxOf(rect.left, 0) until minOf(rect.right, width)) for (y in maxOf(rect.top, 0) until minOf(rect.bottom, height)) {
        if (close(getPixel(x, y), color)) n++
    }
    return n
}

/** The pixel `radius` px from the centre towards `degrees`, clockwise from 12 o'clock. */
fun Bitmap.along(degrees: Double, radius: Int): Int {
    val angle = Math.toRadians(degrees)
    // Screen y grows downwards, hence the minus: 90° at radius 100 on a 454 px screen is pixel
    // (327, 227).
    return getPixel((width / 2 + radius * Math.sin(angle)).toInt(), (height / 2 - radius * Math.cos(angle)).toInt())
}

/**
 * The app's preferences, named by app_name.
 */
fun prefs() = RuntimeEnvironment.getApplication().let { it.getSharedPreferences(it.getString(R.string.app_name), Context.MODE_PRIVATE) }

/** Writes a solid-coloured PNG under the app's files folder and returns its path. */
fun solidPng(name: String, color: Int, width: Int, height: Int): String {
    val file = File(RuntimeEnvironment.getApplication().filesDir, name)
    file.parentFile!!.mkdirs()
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(color)
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file.path
}
