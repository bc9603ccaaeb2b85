/*
 * Draws a watch-face preview inside an image view, either as analog hands rotated over a face
 * bitmap or as digital hour, minute and date text placed at design coordinates. setAnalogPreview
 * or setDigitalPreview loads the face assets, scales them from a 1024-pixel design space to the
 * current face size and places the two complication slots through setComplicationBounds.
 * onSizeChanged rebuilds the face at the new size and then replays the last preview. onDraw reads
 * the clock on each frame, which an endlessly repeating animator triggers, and paints the face,
 * the complications, the time and optional curved shortcut labels. In digital mode
 * setComplicationBounds reads the text layouts, and setDigitalPreview builds them before it calls
 * it.
 */
package lanratra.alienufowatchfaces.spaceshipalienwatchface.customviews

import lanratra.alienufowatchfaces.spaceshipalienwatchface.R
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.DynamicLayout
import android.text.Layout
import android.text.TextPaint
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.ResourcesCompat
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class AlienWatchView(
    context: Context,
    attrs: AttributeSet?
) :
    AppCompatImageView(context, attrs) {

    /**
     * Distance in face pixels by which the minute hand's pivot sits above its bitmap's bottom
     * edge, scaled from the caller's value in setAnalogPreview; hourHandOffset and
     * secondHandOffset work the same way.
     */
    private var minuteHandOffset = 0
    private var secondHandOffset = 0
    /**
     * Face size divided by 600, set in onSizeChanged; it multiplies the shortcut arc insets, so a
     * 360-pixel face gives 0.6.
     */
    private var scale = 0f
    /**
     * Fraction of the view's shorter side that the face takes.
     */
    private val sizeRatio: Float = 0.9f
    var color = Color.parseColor("#892d39")
    /**
     * Base size in dp: fillPaint uses it directly and the shortcut labels use it divided by 6.1.
     */
    var fontSize = 43
    /**
     * Labels drawn along arcs when shortcuts are shown; onDraw picks which of the four appear
     * according to the mode.
     */
    var topShortcutLeft: String = "ALARM"
    var topShortcutRight: String = "CALENDER"
    var bottomShortcutLeft: String = "FLASH"
    var bottomShortcutRight: String = "FIND.PHONE"
    /**
     * Chooses the drawing branch in onDraw and the slot layout in setComplicationBounds; the
     * preview methods set it.
     */
    var isAnalog: Boolean = true
    var is24Hour = true
    /**
     * In digital mode, true draws the time as one line at (x1, y1), and false draws hour and
     * minutes separately, with the minutes at (x2, y2).
     */
    var isBottom = false
    /**
     * Replaced with the current time at the start of every onDraw.
     */
    lateinit var mCalendar: Calendar
    private val fillPaint: Paint = Paint()
    var isShortCutVisible: Boolean = false
    var isComplicationVisible: Boolean = true
    /**
     * Frame drawables for the two complication slots; setComplicationBounds gives them the slot
     * rects.
     */
    var leftComplicationDrawable: Drawable? = null
    var rightComplicationDrawable: Drawable? = null
    /**
     * Icons drawn over the frames; setComplicationBounds loads them from resource ids and tints
     * them.
     */
    var leftValueDrawable: Drawable? = null
    var rightValueDrawable: Drawable? = null
    private var leftBounds: Rect? = null
    private var rightBounds: Rect? = null
    /**
     * Single-line time layout for bottom mode; setDigitalPreview builds it from "00:00" and
     * records its size in the two fields below, which onDraw uses as the slot that it centres the
     * live text in.
     */
    lateinit var dynamicLayout_bottom: DynamicLayout
    var dynamic_bottom_width = 0
    var dynamic_bottom_height = 0
    /**
     * Hour-only layout for split mode, first measured from "00" the same way.
     */
    lateinit var dynamicLayout_hour: DynamicLayout
    var dynamic_hour_width = 0
    var dynamic_hour_height = 0
    /**
     * Minute layout for split mode, measured from "00".
     */
    lateinit var dynamicLayout_min: DynamicLayout
    var dynamic_min_width = 0
    var dynamic_min_height = 0
    /**
     * Side of each complication slot in face pixels, recomputed by setComplicationBounds.
     */
    var drawableWidth = 50
    var drawableHeight = 50
    lateinit var dynamicLayout_date: DynamicLayout
    var dynamic_date_width = 0
    var dynamic_date_height = 0
    /**
     * Shortcut template scaled to the face in onSizeChanged; because it is lateinit, drawing with
     * shortcuts visible needs onSizeChanged to have run.
     */
    lateinit var overlay: Bitmap
    /**
     * setTextData parses these sizes; the digital paints take their own sizes from
     * setDigitalPreview.
     */
    var timeTextSize = 240
    var timePaint = TextPaint()
    var dateTextSize = 70
    var datePaint = TextPaint()
    var batteryTextSize = 60
    var shortCutPaint = TextPaint()
    var mHourBitmap: Bitmap? = null
    var mMinuteBitmap: Bitmap? = null
    var mSecondBitmap: Bitmap? = null
    /**
     * Square background scaled to widthsizefactor; every position in onDraw is relative to its
     * top-left corner once the canvas is shifted by offsetX and offsetY.
     */
    private var faceBitmap: Bitmap? = null
    private var backgroundBitmap: Bitmap? = null
    /**
     * Shift that centres the face in the view, e.g. a 400x500 view with a 360-pixel face gives
     * (20, 70).
     */
    private var offsetX = 0
    private var offsetY = 0
    private var hourHandOffset = 0
    /**
     * Face side in pixels, 0.9 times the view's shorter side; it stays 0 until the first
     * onSizeChanged, and while it is 0 the previews keep the background at its own size.
     */
    var widthsizefactor = 0
    private var viewWidth = 0
    private var viewHeight = 0
    /** Vertical complication anchor in face pixels once setDigitalPreview has scaled it. */
    var com_y1 = 200.0f
    /**
     * Digital text anchors in face pixels, scaled from 1024-unit design values by
     * setDigitalPreview: (x1, y1) for the hour or the full time, (x2, y2) for the minutes, and y3
     * for the date.
     */
    var x1 = 0.0f
    var x2 = 0.0f
    var y1 = 0.0f
    var y2 = 0.0f
    var x3 = 0.0f
    var y3 = 0.0f
    var context1: Context? = context
    /**
     * Starts as the bundled font; setTypeFace replaces it with an asset font, and onSizeChanged
     * hands it to fillPaint.
     */
    var typeface: Typeface? = ResourcesCompat.getFont(context, R.font.myfont)
    /** The last analog or digital preview, applied again at each new size. */
    private var preview: (() -> Unit)? = null

    /**
     * Each update calls invalidate, so onDraw runs on every animation frame while the animator
     * runs; the 360-to-0 range plays no part in drawing.
     */
    private val animator = ValueAnimator.ofFloat(360f, 0f)

    init {
        animator.interpolator = LinearInterpolator()
        // INFINITE with RESTART keeps the redraw loop going for as long as the animator is not
        // cancelled.
        animator.repeatCount = ValueAnimator.INFINITE
        animator.repeatMode = ValueAnimator.RESTART
        animator.addUpdateListener {
            invalidate()
        }
        animator.start()
    }

    /**
     * Starts the redraw loop again each time the view is attached, since detaching cancels it.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        animator.start()
    }

    override fun onDetachedFromWindow() {
        // Cancelling stops the per-frame invalidate calls while the view is off screen.
        animator.cancel()
        super.onDetachedFromWindow()
    }


    /**
     * Places both complication slots on the face and attaches the tinted value icons to them.
     * leftDrawableId and rightDrawableId are drawable resource ids for the icons, and strColor is
     * a colour string for Color.parseColor. The method only logs unless faceBitmap and
     * leftComplicationDrawable are set, and once they are it also expects
     * rightComplicationDrawable to be non-null. Frames and icons share one rect per side, so each
     * icon sits on its frame.
     */
    fun setComplicationBounds(leftDrawableId: Int, rightDrawableId: Int, strColor: String) {
        Log.e("setComplicationBound", "00000----: $leftDrawableId")
        Log.e("setComplicationBound", "11111----: $rightDrawableId")
        val drawable = leftComplicationDrawable
        val face = faceBitmap
        if (face != null && drawable != null) {
            Log.d(
                "DigitalClockView",
                " height::" + drawable.intrinsicHeight
            )
            Log.d(
                "DigitalClockView",
                " width::" + drawable.intrinsicWidth
            )
            // Digital slots take 2/9 of the face width and analog ones 1/5, so a 360-pixel face
            // gives 80 or 72.
            drawableWidth = if (!isAnalog) {
                (face.width / 4.5).toInt()
            } else {
                face.width / 5
            }
            drawableHeight =
                if (!isAnalog) (face.width / 4.5).toInt() else face.width / 5
            if (!isAnalog) {
                // Bottom mode places the slots on either side of the time line, vertically centred
                // on it; with a 360-pixel face and 80-pixel slots, the left slot starts at 24 and
                // the right at 360 - 80 - 32 = 248.
                if (isBottom) {
                    val left = face.width / 15
                    // y1 is the top of the time line, so y1 plus half the layout height is its
                    // centre; dynamicLayout_bottom must already exist, and setDigitalPreview makes
                    // sure it does.
                    val top = y1 + dynamicLayout_bottom.height / 2 - drawableHeight / 2
                    leftBounds = Rect(
                        left,
                        top.toInt(),
                        drawableWidth + left,
                        (drawableHeight + top).toInt()
                    )
                    val rightLeft = face.width - drawableWidth - drawableWidth / 2.5f
                    rightBounds = Rect(
                        rightLeft.toInt(),
                        top.toInt(),
                        (drawableWidth + rightLeft).toInt(),
                        (top + drawableHeight).toInt()
                    )

                } else {
                    // Split mode has one slot only: it is centred horizontally on the hour text at
                    // x1 and starts a seventh of the hour line's height above com_y1.
                    val top = com_y1 - dynamicLayout_hour.height / 7.0f
                    val left = x1 + dynamicLayout_hour.width / 2 - drawableWidth / 2
                    rightBounds = Rect(
                        left.toInt(),
                        top.toInt(),
                        (drawableWidth + left).toInt(),
                        (drawableHeight + top).toInt()
                    )
                    // In this mode the left slot gets a zero-size rect.
                    leftBounds = Rect(
                        0,
                        0,
                        0,
                        0
                    )

                }


            } else {
                // Analog mode puts both slots 15 dp above the face's bottom edge, mirrored about
                // the vertical centre. With a 360-pixel face at density 2, slots are 72, padding
                // is 12 and the margin is 30, so top is 258, the left slot spans 84 to 156 and the
                // right 204 to 276.
                val rightBehind = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    15f,
                    resources.displayMetrics
                ).toInt()
                val padding = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    6f,
                    resources.displayMetrics
                ).toInt()
                val left = drawableWidth + padding
                val top = face.height - drawableHeight - rightBehind
                leftBounds = Rect(
                    left,
                    top,
                    drawableWidth + left,
                    drawableHeight + top
                )

                val rightLeft = face.width - drawableWidth * 2 - padding

                rightBounds = Rect(
                    rightLeft,
                    top,
                    drawableWidth + rightLeft,
                    drawableHeight + top
                )

            }

            leftValueDrawable = resources.getDrawable(leftDrawableId)
            // SRC_IN keeps the icon's shape and replaces its colour with strColor; a string that
            // Color.parseColor cannot read throws here.
            leftValueDrawable!!.setColorFilter(Color.parseColor(strColor), PorterDuff.Mode.SRC_IN)
            leftComplicationDrawable!!.bounds = leftBounds!!
            leftValueDrawable!!.bounds = leftBounds!!
            rightValueDrawable = resources.getDrawable(rightDrawableId)
            rightValueDrawable!!.setColorFilter(Color.parseColor(strColor), PorterDuff.Mode.SRC_IN)
            rightComplicationDrawable!!.bounds = rightBounds!!
            rightValueDrawable!!.bounds = rightBounds!!
        } else {
            Log.d("DigitalClockView", " drawble is null")
        }
    }

    /**
     * Paints one frame: the face, the complications, then either the analog hands or the digital
     * text, then the shortcut overlay. After the translate, everything is in face coordinates. The
     * time is read afresh on each call, and in digital mode the text layouts are rebuilt every
     * frame with the current text.
     */
    override fun onDraw(canvas: Canvas) {
        Log.d("DigitalClock", " onDraw")
        canvas.drawColor(Color.TRANSPARENT)
        super.onDraw(canvas)
        canvas.translate(offsetX.toFloat(), offsetY.toFloat())
        mCalendar = Calendar.getInstance()
        // faceBitmap must be set by onSizeChanged or a preview before the first draw.
        canvas.drawBitmap(faceBitmap!!, 0f, 0f, null)

        if (isComplicationVisible) {
            // A missing frame or icon ends complication drawing quietly: drawables painted before
            // the failure stay, and later ones are skipped.
            try {
                leftComplicationDrawable!!.draw(canvas)
                leftValueDrawable!!.draw(canvas)
                rightComplicationDrawable!!.draw(canvas)
                rightValueDrawable!!.draw(canvas)
            } catch (ignored: Exception) {
            }

        }

        if (isAnalog) {
            try {

                // The second hand turns 6 degrees per second, including the millisecond fraction,
                // so 15.5 s gives 93 degrees; the minute hand moves in whole-minute steps.
                val seconds = mCalendar[Calendar.SECOND].toFloat()
                val milliSeconds = mCalendar[Calendar.MILLISECOND] / 1000.0f
                val rawSecondsFloat = seconds + milliSeconds
                val secondsRotation = rawSecondsFloat * 6f
                val minutesRotation = 6f * mCalendar[Calendar.MINUTE]
                // The hour hand adds half a degree per minute to 30 degrees per hour; HOUR runs
                // from 0 to 11, so 3:30 gives 90 + 15 = 105 degrees.
                val hourD =
                    mCalendar[Calendar.MINUTE] / 2.0f
                val hoursRotation =
                    30 * mCalendar[Calendar.HOUR] + hourD
                // The three rotations stack on one saved canvas: each later rotate subtracts the
                // previous angle so the net angle is that hand's own rotation, and the single
                // restore undoes all three.
                canvas.save()


                canvas.rotate(
                    hoursRotation,
                    (faceBitmap!!.width / 2).toFloat(),
                    (faceBitmap!!.height / 2).toFloat()
                )
                // Each hand is centred horizontally and placed so that the point hourHandOffset
                // pixels above its bottom edge lands on the face centre, which is the pivot it
                // turns about; a 105-pixel hand with offset 10 spans from centre - 95 to centre +
                // 10.
                canvas.drawBitmap(
                    mHourBitmap!!,
                    (faceBitmap!!.width / 2) - (mHourBitmap!!.width / 2).toFloat(),
                    (faceBitmap!!.height / 2) - ((mHourBitmap!!.height - hourHandOffset).toFloat()),
                    Paint()
                )
                canvas.rotate(
                    minutesRotation - hoursRotation,
                    (faceBitmap!!.width / 2).toFloat(),
                    (faceBitmap!!.height / 2).toFloat()

                )
                canvas.drawBitmap(
                    mMinuteBitmap!!,
                    (faceBitmap!!.width / 2) - (mMinuteBitmap!!.width / 2).toFloat(),
                    (faceBitmap!!.height / 2) - ((mMinuteBitmap!!.height - minuteHandOffset).toFloat()),
                    Paint()
                )

                canvas.rotate(
                    secondsRotation - minutesRotation,
                    (faceBitmap!!.width / 2).toFloat(),
                    (faceBitmap!!.height / 2).toFloat()

                )
                canvas.drawBitmap(
                    mSecondBitmap!!,
                    (faceBitmap!!.width / 2) - (mSecondBitmap!!.width / 2).toFloat(),
                    (faceBitmap!!.height / 2) - ((mSecondBitmap!!.height - secondHandOffset).toFloat()),
                    Paint()
                )

                canvas.restore()
            } catch (e: Exception) {
                canvas.restore()
            }
        } else {
            // Bottom mode formats the whole time on one line, while split mode formats only the
            // hour and draws the minutes separately; hh gives 01 to 12 and HH gives 00 to 23.
            val formatter = if (isBottom) {
                if (!is24Hour) SimpleDateFormat("hh:mm", Locale.getDefault()) else
                    SimpleDateFormat(
                        "HH:mm",
                        Locale.getDefault()
                    )

            } else {
                if (!is24Hour) SimpleDateFormat("hh", Locale.getDefault()) else SimpleDateFormat(
                    "HH",
                    Locale.getDefault()
                )
            }
            val timeText = formatter.format(mCalendar.time)
            var stripRect: Rect
            if (isBottom) {

                // Drawing in a transparent colour leaves the face unchanged; the strip only
                // supplies the slot centre measured from the placeholder text. With x1 = 100 and a
                // 300-pixel slot the centre is 250, so text 260 pixels wide starts at 120.
                val paint = Paint()
                paint.color = Color.TRANSPARENT
                stripRect =
                    Rect(
                        x1.toInt(),
                        y1.toInt(),
                        (x1 + dynamic_bottom_width).toInt(),
                        (y1 + dynamic_bottom_height).toInt()
                    )
                Log.e(
                    "drawDigitalWatchFace",
                    "drawDigitalWatchFace: ${dynamic_bottom_width}____$dynamic_bottom_height"
                )
                canvas.drawRect(stripRect, paint)
                // Rebuilt every frame at the exact measured width of the current text, so half the
                // layout width is half the drawn text.
                dynamicLayout_bottom = DynamicLayout(
                    timeText,
                    timePaint,
                    timePaint.measureText(timeText).toInt(),
                    Layout.Alignment.ALIGN_NORMAL,
                    0f,
                    0f,
                    false
                )
                val offsetX1 = stripRect.centerX() - dynamicLayout_bottom.width / 2
                Log.e(
                    "drawDigitalWatchFace",
                    "rect.centerX(): ${stripRect.centerX()}____${dynamicLayout_bottom.width}"
                )

                canvas.save()
                // y1 is the layout's top edge, not a text baseline.
                canvas.translate(offsetX1.toFloat(), y1)
                dynamicLayout_bottom.draw(canvas)
                canvas.restore()

            } else {
                val paint = Paint()
                paint.color = Color.TRANSPARENT
                stripRect =
                    Rect(
                        x1.toInt(),
                        y1.toInt(),
                        (x1 + dynamic_hour_width).toInt(),
                        (y1 + dynamic_hour_height).toInt()
                    )
                canvas.drawRect(stripRect, paint)

                dynamicLayout_hour = DynamicLayout(
                    timeText,
                    timePaint,
                    timePaint.measureText(timeText).toInt(),
                    Layout.Alignment.ALIGN_NORMAL,
                    0f,
                    0f,
                    false
                )
                val offsetX1 = stripRect.centerX() - dynamicLayout_hour.width / 2
                Log.e(
                    "drawDigitalWatchFace",
                    "rect.centerX(): ${stripRect.centerX()}____${dynamicLayout_hour.width}"
                )

                canvas.save()
                canvas.translate(offsetX1.toFloat(), y1)
                dynamicLayout_hour.draw(canvas)
                canvas.restore()

            }
            // Only split mode reaches this: the minutes get their own slot, centred on the "00"
            // measurement from (x2, y2).
            if (!isBottom) {
                val formatter1 = SimpleDateFormat("mm", Locale.getDefault())
                val minTexts = formatter1.format(mCalendar.time)

                val paint = Paint()
                paint.color = Color.TRANSPARENT
                stripRect =
                    Rect(
                        x2.toInt(),
                        y2.toInt(),
                        (x2 + dynamic_min_width).toInt(),
                        (y2 + dynamic_min_height).toInt()
                    )

                canvas.drawRect(stripRect, paint)

                dynamicLayout_min = DynamicLayout(
                    minTexts,
                    timePaint,
                    timePaint.measureText(minTexts).toInt(),
                    Layout.Alignment.ALIGN_NORMAL,
                    0f,
                    0f,
                    false
                )
                val offsetX2 = stripRect.centerX() - dynamicLayout_min.width / 2
                Log.e(
                    "drawDigitalWatchFace",
                    "rect.centerX(): ${stripRect.centerX()}____${dynamicLayout_min.width}"
                )
                canvas.save()
                canvas.translate(offsetX2.toFloat(), y2)
                dynamicLayout_min.draw(canvas)
                canvas.restore()

            }
            // Uses the default locale's month and day names. The date is centred horizontally on
            // the strip at x1 and drawn at y3.
            val formatter2 = SimpleDateFormat("MMM,EE dd", Locale.getDefault())
            val dateText = formatter2.format(mCalendar.time)
            dynamicLayout_date = DynamicLayout(
                dateText,
                datePaint,
                datePaint.measureText(dateText).toInt(),
                Layout.Alignment.ALIGN_NORMAL,
                0f,
                0f,
                false
            )
            val paint = Paint()
            paint.color = Color.TRANSPARENT
            stripRect =
                Rect(
                    x1.toInt(),
                    y1.toInt(),
                    (x1 + dynamic_bottom_width).toInt(),
                    (y1 + dynamic_bottom_height).toInt()
                )
            val offsetX2 = stripRect.centerX() - dynamicLayout_date.width / 2
            canvas.save()
            canvas.translate(offsetX2.toFloat(), y3)
            dynamicLayout_date.draw(canvas)
            canvas.restore()
        }
        if (isShortCutVisible) {

            // The overlay covers the whole face, and the labels are drawn on top of it.
            canvas.drawBitmap(overlay, 0f, 0f, null)

            val faceWidth = faceBitmap!!.width.toFloat()
            val centerX = faceBitmap!!.width / 2f
            val centerY = faceBitmap!!.height / 2f

            // The insets scale with the face, e.g. 19.2 and 10.8 pixels on a 360-pixel face.
            val circleOuterPadding = (32 * scale)
            val circleInnerPadding = (18 * scale)

            // Both arcs also use faceWidth as their height, so they assume the face is square; the
            // outer arc spans 40 degrees centred on 3 o'clock and is drawn clockwise.
            val outerArc = Path()
            outerArc.addArc(
                RectF(
                    circleOuterPadding,
                    circleOuterPadding,
                    faceWidth - circleOuterPadding,
                    faceWidth - circleOuterPadding
                ), -20f, 40f
            )

            // The inner arc spans 40 degrees centred on 9 o'clock and is drawn counter-clockwise,
            // from 200 to 160 degrees.
            val innerArc = Path()
            innerArc.addArc(
                RectF(
                    circleInnerPadding,
                    circleInnerPadding,
                    faceWidth - circleInnerPadding,
                    faceWidth - circleInnerPadding
                ), 200f, -40f
            )

            canvas.save()
            // The -135 degree turn moves the outer arc to the upper left and the inner arc to the
            // lower right; the further 90-degree turn below moves them to the upper right and the
            // lower left.
            canvas.rotate(-135f, centerX, centerY)
            //top-left
            canvas.drawTextOnPath(topShortcutLeft, outerArc, (0f), (0f), shortCutPaint)

            // Analog shows all four labels, digital bottom mode shows the two top ones, and
            // digital split mode shows top-left and bottom-left.
            if (isAnalog) {
                canvas.drawTextOnPath(bottomShortcutRight, innerArc, (0f), (0f), shortCutPaint)
            }
            canvas.save()
            canvas.rotate(90f, centerX, centerY)
            if (isAnalog || isBottom) {
                canvas.drawTextOnPath(topShortcutRight, outerArc, (0f), (0f), shortCutPaint)
            }
            if (isAnalog || !isBottom) {
                canvas.drawTextOnPath(bottomShortcutLeft, innerArc, (0f), (0f), shortCutPaint)
            }
            canvas.restore()
            // These two restores match the two saves above.
            canvas.restore()
        }
        Log.d("isComplicationVisible", "  ::$isComplicationVisible")

    }

    /**
     * Rebuilds everything that depends on the view size: the face side, scale, offsets, the scaled
     * face and overlay, and the shortcut and fill paints.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        Log.d("DigitalClock", " size is change::")
        viewWidth = w
        viewHeight = h
        Log.d("DigitalClock", " width::$viewWidth")
        Log.d("DigitalClock", " height::$viewHeight")

        // The face uses the shorter side, or 320 when the width is not yet positive; a 400x500
        // view gives 400, a 360-pixel face and a scale of 0.6.
        val size = if (viewWidth <= 0) {
            320
        } else {
            if (viewWidth <= viewHeight) viewWidth else viewHeight
        }

        widthsizefactor = (size * sizeRatio).toInt()
        scale = widthsizefactor / 600.0f


        val width = viewWidth.toFloat()
        val height = viewHeight.toFloat()
        Log.d("DigitalClock", " config::")
        // Resets the face to the bundled background at the new size; the last preview, if any, is
        // applied again below.
        val drawable =
            ResourcesCompat.getDrawable(resources, R.drawable.bg, null) as BitmapDrawable
        backgroundBitmap = drawable.bitmap
        shortCutPaint = TextPaint()
        shortCutPaint.color = Color.WHITE
        // fontSize / 6.1 dp is converted to pixels and cut to whole pixels; the default 43 gives
        // about 7 dp.
        shortCutPaint.textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            fontSize / 6.1f,
            resources.displayMetrics
        ).toInt().toFloat()
        val typeface = ResourcesCompat.getFont(context1!!, R.font.shortcut_font)
        shortCutPaint.typeface = typeface
        mCalendar = Calendar.getInstance()
        fillPaint.isAntiAlias = true
        fillPaint.style = Paint.Style.FILL
        // 0x75 alpha gives a translucent black.
        fillPaint.color = 0x75000000
        fillPaint.strokeWidth = 5.0f
        fillPaint.textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            fontSize.toFloat(),
            resources.displayMetrics
        ).toInt().toFloat()

        fillPaint.typeface = this.typeface
        fillPaint.strokeCap = Paint.Cap.ROUND
        fillPaint.strokeJoin = Paint.Join.ROUND

        // Scaled with filtering here, while the previews scale their faces without it.
        faceBitmap = Bitmap.createScaledBitmap(
            backgroundBitmap!!,
            widthsizefactor,
            widthsizefactor,
            true
        )
        val overlayDrawable =
            resources.getDrawable(R.drawable.shortvut_overlay) as BitmapDrawable
        val shortcutTemplate = overlayDrawable.bitmap
        overlay = Bitmap.createScaledBitmap(
            shortcutTemplate,
            faceBitmap!!.width, faceBitmap!!.height, true
        )
        offsetX = ((width - faceBitmap!!.width) / 2).toInt()
        offsetY = ((height - faceBitmap!!.height) / 2).toInt()

        // Applies the last preview at the new face size, or else recomputes the slot rects, which
        // only has an effect once complication drawables have been set.
        preview?.invoke() ?: setComplicationBounds(
            R.drawable.battery, R.drawable.com_steps, "#ffffff"
        )

    }

    /**
     * Parses three underscore-separated integers, the battery, time and date sizes in that order,
     * e.g. "60_240_70"; trailing empty pieces are dropped, so "60_240_70_" parses the same. A
     * piece that is not a number makes toInt throw NumberFormatException.
     */
    fun setTextData(sizeText: String) {
        val split = sizeText.split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (split.isNotEmpty()) {
            batteryTextSize = split[0].toInt()
            timeTextSize = split[1].toInt()
            dateTextSize = split[2].toInt()
        }
        invalidate()

    }

    /**
     * Loads a font from the asset path in font and gives it to the time and date paints; if
     * loading fails it logs and returns, leaving typeface and both paints as they were.
     */
    fun setTypeFace(font: String) {
        try {
            typeface = Typeface.createFromAsset(context.assets, font)
        } catch (e: Exception) {
            Log.e("app", " type face exception::${e.message}")
            return
        }
        try {
            timePaint.typeface = typeface
            datePaint.typeface = typeface
        } catch (e: Exception) {

        }
    }

    /**
     * Decodes an asset image at full size, and use closes the stream afterwards; a failed open or
     * read returns null, and imageName must be non-null.
     */
    fun loadBitmap(context: Context, imageName: String?): Bitmap? {
        Log.d("LoadingImage", " image name::$imageName")

        val b: Bitmap = try {
            context.assets.open(imageName!!).use { i: InputStream -> BitmapFactory.decodeStream(i) }
        } catch (e: IOException) {
            Log.d("LoadingImage", "Error reading the image")
            return null
        }
        return b
    }

    /**
     * Marking the source as 240 dpi makes createFromResourceStream scale the bitmap to the density
     * of context.resources, so the same asset has more pixels on denser screens; an IOException
     * returns null.
     */
    fun loadDrawable(context: Context, imageName: String?): Drawable? {
        return try {
            context.assets.open(imageName!!).use { i: InputStream ->
                val options = BitmapFactory.Options()
                options.inDensity = 240
                Drawable.createFromResourceStream(context.resources, null, i, null, options)
            }
        } catch (e: IOException) {
            Log.d("DigitalClockView", "Error reading the image")
            null
        }
    }

    /**
     * Both visibility toggles only set a flag and redraw, and onDraw checks the flags on every
     * frame.
     */
    fun updateComplicationVisible(box: Boolean) {
        isComplicationVisible = box
        invalidate()
    }

    fun updateShortCutVisible(box: Boolean) {
        isShortCutVisible = box
        invalidate()
    }

    /**
     * Switches to analog mode, loading the face and the three hand images from asset paths and
     * scaling them to the face. rightTap selects the frame stored in leftComplicationDrawable and
     * leftTap the right one: 0 means the built-in frame, and anything else means the complication
     * asset. The three offsets are measured in the hand images' own pixels.
     */
    fun setAnalogPreview(
        bg: String,
        hour: String,
        minute: String,
        second: String,
        complication: String,
        hourHandOffset: Int,
        minuteHandOffset: Int,
        secondHandOffset: Int,
        rightTap: Int,
        leftTap: Int,
        rightComValue: Int,
        leftComValue: Int,
        color: String
    ) {
        Log.e("setAnalogPreview", "setAnalogPreview: ${rightTap}____$leftTap")
        leftComplicationDrawable = if (rightTap == 0) {
            resources.getDrawable(R.drawable.digital_comp)
        } else {
            loadDrawable(context, complication)
        }
        rightComplicationDrawable = if (leftTap == 0) {
            resources.getDrawable(R.drawable.digital_comp)
        } else {
            loadDrawable(context, complication)
        }
        isAnalog = true
        backgroundBitmap = try {
            loadBitmap(context, bg)
        } catch (e: Exception) {
            null
        }
        // Before the first onSizeChanged, widthsizefactor is 0 and the face keeps the image's own
        // size; onSizeChanged replays this call once the size is known.
        faceBitmap = if (widthsizefactor != 0) Bitmap.createScaledBitmap(
            backgroundBitmap!!,
            widthsizefactor,
            widthsizefactor,
            false
        ) else backgroundBitmap
        offsetX = (viewWidth - faceBitmap!!.width) / 2
        offsetY = (viewHeight - faceBitmap!!.height) / 2

        mHourBitmap = loadBitmap(context, hour)
        mMinuteBitmap = loadBitmap(context, minute)
        mSecondBitmap = loadBitmap(context, second)

        val handWidth = faceBitmap!!.width
        val handHeight = faceBitmap!!.height
        // Hand art is scaled by the face size over 1024 with integer division, so a 40x300 hour
        // hand on a 360-pixel face becomes 14x105.
        val targetHourHandWidth = handWidth * mHourBitmap!!.width / 1024
        val targetHourHandHeight = handHeight * mHourBitmap!!.height / 1024
        // This has to run before the bitmap is replaced below, because it divides by the unscaled
        // height: an offset of 30 becomes 30 * 105 / 300 = 10.
        this.hourHandOffset = hourHandOffset * targetHourHandHeight / mHourBitmap!!.height
        mHourBitmap = Bitmap.createScaledBitmap(
            mHourBitmap!!,
            targetHourHandWidth,
            targetHourHandHeight,
            true
        )

        val targetMinuteHandWidth = handWidth * mMinuteBitmap!!.width / 1024
        val targetMinuteHandHeight = handHeight * mMinuteBitmap!!.height / 1024
        this.minuteHandOffset = minuteHandOffset * targetMinuteHandHeight / mMinuteBitmap!!.height
        mMinuteBitmap = Bitmap.createScaledBitmap(
            mMinuteBitmap!!,
            targetMinuteHandWidth,
            targetMinuteHandHeight,
            true
        )

        val targetSecondHandWidth = handWidth * mSecondBitmap!!.width / 1024
        val targetSecondHandHeight = handHeight * mSecondBitmap!!.height / 1024
        this.secondHandOffset = secondHandOffset * targetSecondHandHeight / mSecondBitmap!!.height
        mSecondBitmap = Bitmap.createScaledBitmap(
            mSecondBitmap!!,
            targetSecondHandWidth,
            targetSecondHandHeight,
            true
        )
        // The slot rects need the new face, so this call comes after the face is built;
        // rightComValue goes to the left icon and leftComValue to the right one.
        setComplicationBounds(rightComValue, leftComValue, color)
        // Records the call with its original arguments so that onSizeChanged can repeat it at a
        // new size.
        preview = { setAnalogPreview(bg, hour, minute, second, complication, hourHandOffset, minuteHandOffset, secondHandOffset, rightTap, leftTap, rightComValue, leftComValue, color) }
        invalidate()
    }

    /**
     * Switches to digital mode, with both slots using the built-in frame. The positions comX1,
     * ghx1/ghy1, mhx1/mhy1 and lhx1/lhy1 and the sizes digitalSize and dateSize are in a 1024-unit
     * design space and are scaled to the face. leftTap and rightTap are passed on as the value
     * icon resource ids.
     */
    fun setDigitalPreview(
        resource: String,
        font: String,
        comX1: Float,
        ghx1: Float,
        ghy1: Float,
        mhx1: Float,
        mhy1: Float,
        lhx1: Float,
        lhy1: Float,
        digitalSize: Int,
        dateSize: Int,
        leftTap: Int,
        rightTap: Int,
        textColor: String,
        isBottom: Boolean,
        is24HourClock: Boolean
    ) {

        isAnalog = false
        rightComplicationDrawable = resources.getDrawable(R.drawable.digital_comp)
        leftComplicationDrawable = resources.getDrawable(R.drawable.digital_comp)
        this.isBottom = isBottom
        is24Hour = is24HourClock
        // An asset that is missing, or that does not load as a BitmapDrawable, falls back to the
        // bundled background.
        backgroundBitmap = try {
            (loadDrawable(context, resource) as BitmapDrawable).bitmap
        } catch (e: Exception) {
            null
        }

        backgroundBitmap =
            backgroundBitmap ?: (resources.getDrawable(R.drawable.bg) as BitmapDrawable).bitmap
        faceBitmap = if (widthsizefactor != 0) Bitmap.createScaledBitmap(
            backgroundBitmap!!,
            widthsizefactor,
            widthsizefactor, false
        ) else backgroundBitmap
        this.offsetX = (viewWidth - faceBitmap!!.width) / 2
        offsetY = (viewHeight - faceBitmap!!.height) / 2
        val watchWidth = faceBitmap!!.width
        val watchHeight = faceBitmap!!.height
        Log.e("app", " width1::$watchWidth")
        Log.e("app", "  view y1::$ghy1")
        // On a 360-pixel face, ghx1 = 300 gives x1 ≈ 105.5; com_y1 is scaled from comX1 by the
        // face height.
        this.com_y1 = comX1 * watchHeight / 1024.0f
        x1 = ghx1 * watchWidth / 1024.0f
        y1 = ghy1 * watchHeight / 1024.0f
        x3 = lhx1 * watchWidth / 1024.0f
        y3 = lhy1 * watchHeight / 1024.0f
        x2 = mhx1 * watchWidth / 1024.0f
        y2 = mhy1 * watchHeight / 1024.0f

        Log.e("app", "  after scale y1::$ghy1")
        setTypeFace(font)
        timePaint.color = Color.parseColor(textColor)
        datePaint.color = Color.parseColor(textColor)
        // Integer arithmetic: digitalSize 240 on a 360-pixel face gives 84 pixels.
        timePaint.textSize = (watchWidth * digitalSize / 1024).toFloat()
        datePaint.textSize = (watchWidth * dateSize / 1024).toFloat()

        // These placeholder texts measure the slots that onDraw centres live text in;
        // setComplicationBounds reads the bottom and hour layouts, so they are built before it is
        // called.
        val time = "00:00"
        dynamicLayout_bottom = DynamicLayout(
            time,
            timePaint,
            timePaint.measureText(time).toInt(),
            Layout.Alignment.ALIGN_NORMAL,
            0f,
            0f,
            false
        )
        dynamic_bottom_width = dynamicLayout_bottom.width
        dynamic_bottom_height = dynamicLayout_bottom.height


        val hourText = "00"
        dynamicLayout_hour = DynamicLayout(
            hourText,
            timePaint,
            timePaint.measureText(hourText).toInt(),
            Layout.Alignment.ALIGN_NORMAL,
            0f,
            0f,
            false
        )
        dynamic_hour_width = dynamicLayout_hour.width
        dynamic_hour_height = dynamicLayout_hour.height
        val minText = "00"
        dynamicLayout_min = DynamicLayout(
            minText,
            timePaint,
            timePaint.measureText(minText).toInt(),
            Layout.Alignment.ALIGN_NORMAL,
            0f,
            0f,
            false
        )
        dynamic_min_width = dynamicLayout_min.width
        dynamic_min_height = dynamicLayout_min.height
        val dateText = "Thu Mon 00"
        dynamicLayout_date = DynamicLayout(
            dateText,
            datePaint,
            datePaint.measureText(dateText).toInt(),
            Layout.Alignment.ALIGN_NORMAL,
            0f,
            0f,
            false
        )
        dynamic_date_width = dynamicLayout_date.width
        dynamic_date_height = dynamicLayout_date.height

        setComplicationBounds(leftTap, rightTap, textColor)
        preview = { setDigitalPreview(resource, font, comX1, ghx1, ghy1, mhx1, mhy1, lhx1, lhy1, digitalSize, dateSize, leftTap, rightTap, textColor, isBottom, is24HourClock) }
        invalidate()
    }

    /**
     * In digital mode only, replaces the one frame chosen by leftTap, using the built-in frame
     * when isDrawable is 0 and the complication asset otherwise; the isAnalog parameter decides
     * this, not the field. Bounds and tinted icons are then rebuilt for both slots.
     */
    fun updateComplications(
        leftComValue: Int,
        rightComValue: Int,
        color: String,
        leftTap: Boolean,
        isDrawable: Int,
        isAnalog: Boolean,
        complication: String
    ) {
        if (!isAnalog) {
            if (leftTap) {
                leftComplicationDrawable = if (isDrawable == 0) {
                    resources.getDrawable(R.drawable.digital_comp)
                } else {
                    loadDrawable(context, complication)
                }
            } else {
                rightComplicationDrawable = if (isDrawable == 0) {
                    resources.getDrawable(R.drawable.digital_comp)
                } else {
                    loadDrawable(context, complication)
                }
            }
        }
        setComplicationBounds(leftComValue, rightComValue, color)
        invalidate()
    }

    /**
     * Each shortcut setter stores its label and redraws; whether the label appears depends on the
     * mode rules in onDraw.
     */
    fun setBottomLeft(bottomLeft: String) {
        bottomShortcutLeft = bottomLeft
        invalidate()
    }

    fun setBottomRight(bottomRight: String) {
        bottomShortcutRight = bottomRight
        invalidate()
    }

    fun setTopLeft(topLeft: String) {
        topShortcutLeft = topLeft
        invalidate()
    }

    fun setTopRight(topRight: String) {
        topShortcutRight = topRight
        invalidate()
    }
}
