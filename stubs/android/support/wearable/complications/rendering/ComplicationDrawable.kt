/*
 * Stand-in for the wearable support library's ComplicationDrawable (see
 * ../Complications.kt): it draws its data's text, centred in its bounds, with the typeface and
 * colour set for the active style. The stand-in's data holds only text, so the title, icon, ranged
 * value and ambient setters have nothing of theirs to draw.
 */
package android.support.wearable.complications.rendering

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.support.wearable.complications.ComplicationData

class ComplicationDrawable : Drawable() {
    private var data: ComplicationData? = null
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    fun setContext(context: Context) {}

    fun setComplicationData(data: ComplicationData?) {
        this.data = data
        invalidateSelf()
    }

    fun setTextTypefaceActive(typeface: Typeface?) {
        textPaint.typeface = typeface
    }

    fun setTextColorActive(color: Int) {
        textPaint.color = color
    }

    fun setTitleTypefaceActive(typeface: Typeface?) {}
    fun setTitleColorActive(color: Int) {}
    fun setIconColorActive(color: Int) {}
    fun setRangedValuePrimaryColorActive(color: Int) {}
    fun setTextTypefaceAmbient(typeface: Typeface?) {}
    fun setTitleTypefaceAmbient(typeface: Typeface?) {}
    fun setTextColorAmbient(color: Int) {}
    fun setTitleColorAmbient(color: Int) {}
    fun setIconColorAmbient(color: Int) {}
    fun setRangedValuePrimaryColorAmbient(color: Int) {}

    /**
     * Only the text is drawn here. The library's drawable also draws its background, border, icon
     * and title.
     */
    fun draw(canvas: Canvas, currentTimeMillis: Long) {
        val text = data?.takeIf { it.isActive(currentTimeMillis) }?.text ?: return
        if (bounds.isEmpty) return
        textPaint.textSize = bounds.height() / 3f
        val baseline = bounds.exactCenterY() - (textPaint.ascent() + textPaint.descent()) / 2
        canvas.drawText(text, 0, text.length, bounds.exactCenterX(), baseline, textPaint)
    }

    override fun draw(canvas: Canvas) = draw(canvas, System.currentTimeMillis())

    override fun setAlpha(alpha: Int) {
        textPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        textPaint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
