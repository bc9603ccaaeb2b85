/*
 * Draws a Wear OS watch face in one of two forms. The analog form is built from rotating hand
 * bitmaps. The digital form is text placed at positions given in a 1024-unit design space. Both
 * add complication slots, an optional app-shortcut overlay, and a looping GIF shown while new
 * settings load. Each Engine reads SharedPreferences in onCreate, scales bitmaps and computes text
 * and complication geometry in onSurfaceChanged, and paints one of three modes in onDraw.
 * EngineHandler reposts redraws while the face is visible and interactive, and MessageReceiver
 * reruns the load, scale and layout chain on a local BG_CHANGE broadcast.
 */
package lanratra.alienufowatchfaces.spaceshipalienwatchface

import lanratra.alienufowatchfaces.spaceshipalienwatchface.shortcut.AlienAppShortCut

import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Movie
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.BatteryManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.support.wearable.complications.ComplicationData
import android.support.wearable.complications.ComplicationHelperActivity
import android.support.wearable.complications.ComplicationProviderInfo
import android.support.wearable.complications.ProviderInfoRetriever
import android.support.wearable.complications.rendering.ComplicationDrawable
import android.support.wearable.watchface.CanvasWatchFaceService
import android.support.wearable.watchface.WatchFaceService
import android.support.wearable.watchface.WatchFaceStyle
import android.text.DynamicLayout
import android.text.Layout
import android.text.TextPaint
import android.util.SparseArray
import android.util.TypedValue
import android.view.SurfaceHolder
import android.view.WindowInsets

import androidx.core.content.res.ResourcesCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.wearable.Wearable

import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * Watch face service whose onCreate decodes the loading GIF once per service. The fields declared
 * here (layout flags, design-space coordinates, the GIF, and the provider retriever) are shared
 * with the inner Engine, which does all reading, layout and drawing.
 */
class AlienWatchFace : CanvasWatchFaceService() {
    /**
     * Digital layout switch read from the saved JSON "is_bottom". When true, the time is one
     * "HH:mm" line with left and right complications beside it. When false, hour and minute are
     * drawn separately and only the right complication is placed, near the hour.
     */
    var isBottom = false
    /**
     * Set by MessageReceiver from the LOADING and STOPLOADING extras. While true, onDraw paints
     * only the GIF on black and keeps invalidating itself, bypassing every other mode.
     */
    var isInProcess = false
    /**
     * Created in initializeComplications and released in onDestroy;
     * retrieveInitialComplicationsData dereferences it with !!, so it must not run before
     * initializeComplications.
     */
    var mProviderInfoRetriever: ProviderInfoRetriever? = null
    var mWatchFaceComponentName: ComponentName? = null
    /**
     * Decoded once in onCreate. The loading branch of onDraw dereferences it with !! for duration,
     * width and height, so that branch depends on the decode having produced a Movie.
     */
    var movie: Movie? = null
    /**
     * Uptime at which the GIF was first drawn, with 0 meaning not yet started. It is only written
     * while still 0, so later loading phases continue the loop from where elapsed time puts it
     * rather than restarting at frame 0.
     */
    var movieStart = 0L
    /**
     * Positions in a 1024 by 1024 design space, loaded from the saved JSON by
     * digitalWatchFaceData. onDraw maps them to pixels by multiplying by canvas width or height
     * and dividing by 1024. For example, x1 = 308 on a 454-pixel screen gives 454 * 308 / 1024 ≈
     * 136.6.
     */
    var x1 = 0f
    var x2 = 0f
    var x3 = 0f
    var y1 = 0f
    var y2 = 0f
    var y3 = 0f

    // System provider ids offered for the complication slots, indexed by the saved position - 1.
    @JvmField
    val COMPLICATION_VALUES = intArrayOf(2, 13, 16, 9, 3, 4, 12, 1, 5, 7)
    var mRightComplicationId = 1
    /**
     * Vertical position, in 1024 units, of the right complication in the non-bottom digital
     * layout. The default 200 is overwritten by the JSON "com_y1" whenever digitalWatchFaceData
     * runs.
     */
    var com_y1 = 200f
    /**
     * Chooses between the "HH" (0–23) and "hh" (01–12) patterns in both ambient and interactive
     * digital drawing. It is read from preferences in onCreate and on every reload.
     */
    var is24Hour = true

    /**
     * Opens the GIF asset and decodes it into movie. An IOException on open is only printed,
     * leaving the stream null. The stream is closed after decoding, and the single Movie is then
     * shared by every engine this service creates.
     */
    override fun onCreate() {
        super.onCreate()
        var inputStream: InputStream?=null
        try {
           inputStream = this.assets.open("progress_update.gif")
        } catch (e: IOException) {
            e.printStackTrace()
        }
        movie=Movie.decodeStream(inputStream)
        inputStream?.close()
    }


    /**
     * Each call returns a fresh inner Engine, which reads and writes the service fields above
     * directly.
     */
    override fun onCreateEngine(): CanvasWatchFaceService.Engine {
        return Engine()
    }

     /**
      * Per-surface engine. onCreate loads settings and complications, onSurfaceChanged and
      * onApplyWindowInsets compute geometry for the actual screen, and onDraw paints.
      * MessageReceiver repeats the load and geometry steps when settings change, so the same
      * fields are written from both paths.
      */
     inner class Engine() : CanvasWatchFaceService.Engine(){
        /**
         * Created in onCreate. onApplyWindowInsets, onDraw, onTapCommand and MessageReceiver all
         * use it, so none of them may run before that.
         */
        lateinit var alienAppShortCut: AlienAppShortCut

        /**
         * First built from placeholder text in initializeDynamicLayouts to measure sizes, then
         * replaced in onDraw with the current text on every frame. drawComplicationsBGView reads
         * dynamicLayout_hour and dynamicLayout_bottom, which therefore must exist before it runs
         * on a digital face.
         */
        lateinit var  dynamicLayout_hour: DynamicLayout
        lateinit var  dynamicLayout_min: DynamicLayout
        lateinit var dynamicLayout_bottom: DynamicLayout
        lateinit var  dynamicLayout_date: DynamicLayout

        /**
         * Sizes captured from the placeholder layouts. onDraw uses them to build a fixed anchor
         * box whose centre positions the live text, so the anchor does not move as the digits
         * change width.
         */
        var dynamic_bottom_height:Int=0
        var dynamic_bottom_width:Int=0
        var dynamic_hour_height:Int=0
        var dynamic_hour_width:Int=0
        var dynamic_min_height:Int=0
        var dynamic_min_width:Int=0

        /**
         * File paths taken from preferences by the loaders. A null value means the bundled
         * resource or font is used instead. The loaders only ever assign found paths and never
         * clear them, so a path stays set across later reloads.
         */
        var path:String? =null
        var hourPath:String? =null
        var minutePath:String? =null
        var secondPath:String? =null
        var fontTimePath:String? =null

        /**
         * Surface size in pixels, stored by onSurfaceChanged. Every geometry computation scales
         * against these, and they are 0 until the first surface change.
         */
        var width=0
        var height =0

        /**
         * Pivot offsets in scaled pixels, measured as the part of each hand bitmap that extends
         * past the face centre. scaleAnalogData derives them from the offSet*Height values, which
         * are in source-bitmap pixels and come from preferences.
         */
        var hourOffSet:Int =0
        var minuteOffSet :Int=0
        var secondOffSet:Int=0
        var hourAmbientOffSet :Int=0
        var offSetHourHeight=0
        var offSetMinuteHeight=0
        var offSetSecondHeight=0
        /**
         * Ratio of surface width to background bitmap width, set by scaleAnalogData or
         * scaleDigitalData. It is passed to the shortcut layout in onApplyWindowInsets.
         */
        var scale:Float =0f

        /**
         * Read from preferences on every reload and appended to the "done" message sent to
         * connected nodes; nothing in drawing reads it.
         */
        var isOnlyShortcut=false
        var isDigital=true

        /**
         * Latest complication data keyed by complication id, written by onComplicationDataUpdate.
         * It is created in initializeComplications and dereferenced with !!, so taps and updates
         * need that method to have run first.
         */
        var mActiveComplicationDataSparseArray: SparseArray<ComplicationData>? = null
        /**
         * Holds the drawables: id 0 is the left slot, id 1 the right slot, and id 2 holds
         * complicationDrawableTop. drawComplicationsBGView sets bounds only for ids 0 and 1.
         */
        var mComplicationDrawableSparseArray: SparseArray<ComplicationDrawable>? = null

        /**
         * Read by onDraw to pick the ambient branch, by updateTimer and EngineHandler to stop
         * per-frame ticks, and by onTapCommand to ignore shortcut taps.
         */
        var mAmbient //for detect the is mode amabient mode orr active mode
                = false

        /**
         * Ambient backgrounds are decoded in onCreate and stretched to the canvas size on every
         * ambient frame. The ambient hands are decoded again and scaled on every surface change.
         */
        lateinit var mAmbientBackgroundBitmap: Bitmap
        lateinit var mAmbientBackgroundBitmap_analog: Bitmap
        lateinit var mAmbientHourBitmap: Bitmap
        lateinit var mAmbientMinuteBitmap: Bitmap
        lateinit var mBackgroundBitmap: Bitmap
        lateinit var mBackgroundPaint: Paint
        lateinit var mHourBitmap: Bitmap
        lateinit var mMinuteBitmap: Bitmap
        lateinit var mSecondBitmap: Bitmap
        lateinit var mOverlayBitmap: Bitmap
        /**
         * Button background drawn behind the analog complications. It is decoded from resources in
         * onCreate, may be replaced by a file in analogWatchFaceData, and is rescaled to the
         * button size in drawComplicationsBGView, which dereferences it with !!.
         */
        var mComplicationBitmap: Bitmap? = null

        lateinit var mHourPaint: Paint
        lateinit var mMinutePaint: Paint
        lateinit var mSecondPaint: Paint
        /**
         * Hand colour restored to the hour and minute paints when leaving ambient mode.
         */
        var mWatchHandColor = 0
        /**
         * Colour parsed from the JSON "color" by digitalWatchFaceData. onAmbientModeChanged puts
         * it back on the time and date paints when the face becomes interactive.
         */
        var mWatchTextColor:Int=0
        /**
         * Colour string passed to Color.parseColor for text and complication styling. parseColor
         * throws IllegalArgumentException on a string it cannot parse, so a malformed saved colour
         * fails the caller.
         */
        var mtimecolor:String? = null

        /**
         * Set from the device properties in onPropertiesChanged.
         */
        var mBurnInProtection = false
        var mLowBitAmbient //it will be shwow color in 1 bit if support
                = false

        /**
         * Set to the current time at the start of every onDraw. onVisibilityChanged refreshes its
         * time zone when the face becomes visible.
         */
        lateinit var mCalendar: Calendar

        var mCenterX = 0f
        var mCenterY = 0f

        /**
         * Guards so each receiver is registered once and only unregistered if it was registered,
         * avoiding an IllegalArgumentException from unregistering an unknown receiver.
         */
        var mRegisteredAnimationReceiver = false
        var mRegisteredTimeZoneReceiver = false

        /**
         * Pixel rectangles of the left and right complication buttons, written by
         * drawComplicationsBGView. onDraw dereferences them with !! for analog button backgrounds.
         * The non-bottom digital layout never writes rectLeft.
         */
        var rectLeft: Rect? = null
        var rectRight: Rect? = null

        /**
         * Preferences file named after the app_name string, assigned in onCreate. All later reads
         * dereference it with !!.
         */
        var sharedPreferences: SharedPreferences? = null

        /**
         * Typefaces and colours come from the loaders and onAmbientModeChanged. Text sizes are set
         * in initializeDynamicLayouts and again from the canvas width on every digital frame.
         */
        var mTimeTextPaint:TextPaint=TextPaint()
        var mDateTextPaint:TextPaint=TextPaint()
        var mAmbientTimeTextPaint:TextPaint=TextPaint()
        /**
         * Font sizes in 1024 units, converted with integer maths as width * size / 1024. For
         * example, width 454 and time size 140 give 63560 / 1024 = 62 pixels.
         */
        var timeFontSize=156
        var dateFontSize=35

        /**
         * Registered on the local broadcast manager for the BG_CHANGE action in onCreate and
         * unregistered in onDestroy.
         */
        var mAnimationReceiver: MessageReceiver = MessageReceiver()

        var shortcutPaint: TextPaint= TextPaint()

        /**
         * Drives per-frame redraws through updateTimer. It holds this engine only weakly.
         */
        val mUpdateTimeHandler: EngineHandler = EngineHandler(this)

        // Keeps the calendar in the current time zone.
        val mTimeZoneReceiver: BroadcastReceiver = TimeZoneChangeReceiver(this)

        /**
         * Loads the analog face. Preferences hold a count under "size" and file paths under the
         * keys "0" to "size-1". Each path is classified by the first matching substring, tested in
         * the order bg, hour, minute, second, complication, so a path containing both "bg" and
         * "hour" becomes the background. A counted key that is absent makes the !! throw. Offsets
         * default to 51, 52 and 124 source pixels.
         */
        fun analogWatchFaceData(){
            //initialize hand bitmap and scale according to screen size
            val size = sharedPreferences!!.getInt("size", 0)

            offSetHourHeight=sharedPreferences!!.getInt("share_hour_offset",51)
            offSetMinuteHeight=sharedPreferences!!.getInt("share_minute_offset",52)
            offSetSecondHeight=sharedPreferences!!.getInt("share_second_offset",124)
            mtimecolor = sharedPreferences!!.getString("share_complicaion_color","#4deb4d")
            for(i in 0 until size){
                val saveStringWithKey = sharedPreferences!!.getString(i.toString(), null)
                if (saveStringWithKey!!.contains("bg")){
                    path=saveStringWithKey
                }else if (saveStringWithKey.contains("hour")){
                    hourPath=saveStringWithKey
                }
                else if (saveStringWithKey.contains("minute")){
                    minutePath=saveStringWithKey
                }
                else if (saveStringWithKey.contains("second")){
                    secondPath=saveStringWithKey
                }
                else if (saveStringWithKey.contains("complication")){
                    mComplicationBitmap=BitmapFactory.decodeFile(saveStringWithKey)
                }
            }
            // Custom bitmaps are used only as a full set. If any of background, hour, minute or
            // second is unknown, all four come from bundled resources, so custom and bundled hands
            // never mix.
            if (path!=null && hourPath!=null && minutePath!=null && secondPath!=null){
                mBackgroundBitmap=BitmapFactory.decodeFile(path)
                mHourBitmap=BitmapFactory.decodeFile(hourPath)
                mMinuteBitmap=BitmapFactory.decodeFile(minutePath)
                mSecondBitmap=BitmapFactory.decodeFile(secondPath)
            }else{
                mBackgroundBitmap=BitmapFactory.decodeResource(resources, R.drawable.alien_bg)
                mHourBitmap=BitmapFactory.decodeResource(resources, R.drawable.alien_hour)
                mMinuteBitmap=BitmapFactory.decodeResource(resources, R.drawable.alien_minute)
                mSecondBitmap=BitmapFactory.decodeResource(resources,  R.drawable.alien_second);
            }
        }

        /**
         * Loads the digital face. Only paths containing "bg" or "/alien_myttf.ttf" are kept,
         * tested independently. Positions, sizes, colour and layout then come from the saved JSON,
         * or from the default JSON below. A key absent from saved JSON throws JSONException, and a
         * non-numeric value throws NumberFormatException.
         */
        fun digitalWatchFaceData(){
            val size = sharedPreferences!!.getInt("size", 0)
            for(i in 0 until size){
                val saveStringWithKey = sharedPreferences!!.getString(i.toString(), null)
                if (saveStringWithKey!!.contains("bg"))
                 path=saveStringWithKey
                if (saveStringWithKey.contains("/alien_myttf.ttf"))
                    fontTimePath=saveStringWithKey
            }
            val objectStr = sharedPreferences!!.getString("jsonString",
                "{\n    \"time\": \"140\",\n\t\"date\": \"40\",\n\t\"x1\": \"308\",\n\t\"y1\": \"636\",\n\t\"x2\": \"0\",\n\t\"y2\": \"0\",\n\t\"x3\": \"378\",\n\t\"y3\": \"834\",\n\t\"com_y1\": \"0\",\n\t\"color\": \"#05F1C9\",\n\t\"is_bottom\": \"true\"\n}")

                val obj = JSONObject(objectStr)
                x1 =  obj.get("x1").toString().toFloat()
                y1= obj.get("y1").toString().toFloat()
                x2= obj.get("x2").toString().toFloat()
                y2= obj.get("y2").toString().toFloat()
                x3= obj.get("x3").toString().toFloat()
                y3= obj.get("y3").toString().toFloat()
                timeFontSize = obj.get("time").toString().toInt()
                dateFontSize = obj.get("date").toString().toInt()
                mtimecolor = obj.get("color").toString()
                // String.toBoolean is true only for "true", ignoring case; any other text gives
                // the top layout with separate hour and minute.
                isBottom = obj.get("is_bottom").toString().toBoolean()
                com_y1 = obj.get("com_y1").toString().toFloat()
                mWatchTextColor = Color.parseColor(mtimecolor)
            // The custom background and font are applied only when both paths are known. Otherwise
            // the bundled background and font are used with the fixed colour, independently of the
            // JSON colour.
            if (path!=null && fontTimePath!=null){
                mBackgroundBitmap=BitmapFactory.decodeFile(path)
                mTimeTextPaint.typeface=Typeface.createFromFile(fontTimePath)
                mDateTextPaint.typeface=Typeface.createFromFile(fontTimePath)
                mTimeTextPaint.color = Color.parseColor(mtimecolor)
                mDateTextPaint.color = Color.parseColor(mtimecolor)
            }else{
                mBackgroundBitmap=BitmapFactory.decodeResource(resources, R.drawable.alien_bg)
                val typeface = ResourcesCompat.getFont(this@AlienWatchFace,R.font.alien_myttf)
                mTimeTextPaint.typeface = typeface
                mDateTextPaint.typeface = typeface
                mTimeTextPaint.color = Color.parseColor("#05F1C9")
                mDateTextPaint.color = Color.parseColor("#05F1C9")
            }
        }

        // Determines if tap inside a complication area or returns -1.
        private fun getTappedComplicationId(x: Int, y: Int): Int {
            // Hit-tests ids 0, 1 and 2 in order and returns the first whose bounds contain the
            // point. Only slots with data that is active now, configured and not empty are tested.
            // A slot with zero-width bounds, such as a slot switched off by position 0, is skipped
            // and logged instead of matched.
            val currentTimeMillis = System.currentTimeMillis()
            for (complicationId in COMPLICATION_IDS) {
                val complicationData = mActiveComplicationDataSparseArray!![complicationId]
                if (complicationData != null && complicationData.isActive(currentTimeMillis) && complicationData.type != ComplicationData.TYPE_NOT_CONFIGURED && complicationData.type != ComplicationData.TYPE_EMPTY) {
                    val complicationDrawable: ComplicationDrawable = mComplicationDrawableSparseArray!![complicationId]
                    val complicationBoundsRect: Rect = complicationDrawable.bounds
                    if (complicationBoundsRect.width() > 0) {
                        if (complicationBoundsRect.contains(x, y)) {
                            return complicationId
                        }
                    } else {
                        log(this@AlienWatchFace, "wear", "Not a recognized complication id.")
                    }
                    // Note: There should be only one triggered complication per tap.
                }
            }
            return -1
        }

        /*
     * Called when there is updated data for a complication id.
     */
        override fun onComplicationDataUpdate(
            complicationId: Int,
            complicationData: ComplicationData?
        ) {
            // Called by the framework with new data for one id. The data is stored for tap
            // handling, pushed to that id's drawable, and the face is redrawn. A null update is
            // stored as null, which getTappedComplicationId treats as no data.
            log(this@AlienWatchFace, "wearcom"," onComplicationDataUpdate ")
            // Adds/updates active complication data in the array.
            mActiveComplicationDataSparseArray!!.put(complicationId, complicationData)

            // Updates correct ComplicationDrawable with updated data.
            val complicationDrawable = mComplicationDrawableSparseArray!![complicationId]
            complicationDrawable.setComplicationData(complicationData)
            invalidate()
        }

        /**
         * Runs once window insets are known. It hands round-ness, scale and surface size to the
         * shortcut layout, then recomputes complication bounds; both depend on width, height and
         * scale from onSurfaceChanged.
         */
        override fun onApplyWindowInsets(insets: WindowInsets?) {
            super.onApplyWindowInsets(insets)
            alienAppShortCut.initializeShortCut(insets!!.isRound, scale,width,height)
            drawComplicationsBGView()
        }

        /**
         * Computes the button size from the surface width, rescales the button bitmap, and assigns
         * bounds to the left and right drawables for the current layout. A slot whose saved
         * position is 0 gets an empty Rect, which hides it and makes it untappable. The button is
         * width / 4.5 in the digital top layout and width / 5 elsewhere; on a 454-pixel screen
         * that is 100 or 90 pixels.
         */
        fun drawComplicationsBGView(){
            val complButtonWidth: Int
            val complButtonHeight: Int
            if (isDigital){
                if (!isBottom) {
                    complButtonWidth = (width/4.5).toInt()
                    complButtonHeight = (width/4.5).toInt()
                }else{
                    complButtonWidth = (width/5).toInt()
                    complButtonHeight = (width/5).toInt()
                }
            }else{
                complButtonWidth = (width/5).toInt()
                complButtonHeight = (width/5).toInt()
            }
            // The bitmap is scaled from its current version, and the scale is not filtered
            // (false), so repeated layout passes resample an already-resampled image.
            mComplicationBitmap= Bitmap.createScaledBitmap(mComplicationBitmap!!,
                complButtonWidth, complButtonHeight, false);
            if (isDigital){
                if (!isBottom) {
                    //x1 is width y1 is hour y1  offset
                    val finalBottomYPosition1 = (height*com_y1)/1024 -  (dynamicLayout_hour.height/1.2f)
                    val finalBottomXPosition1 =
                        (width*x1/1024) + (dynamicLayout_hour.width/2 - complButtonWidth/2)
                    rectRight = Rect(
                        finalBottomXPosition1.toInt(),
                        finalBottomYPosition1.toInt(), (finalBottomXPosition1 + complButtonWidth).toInt(),
                        (finalBottomYPosition1 + complButtonHeight).toInt()
                    )
                    val rPositionRight =   Rect(
                        finalBottomXPosition1.toInt(),
                        finalBottomYPosition1.toInt(), (finalBottomXPosition1 + complButtonWidth).toInt(),
                        (finalBottomYPosition1 + complButtonHeight).toInt()
                    )
                    val rPosition = sharedPreferences!!.getInt("r_position", 2)
                    val complicationDrawableRight =  mComplicationDrawableSparseArray!![1]
                    // A saved position above 0 gives the slot its rectangle; the right slot
                    // defaults to position 2, so it is shown unless explicitly set to 0.
                    if (rPosition>0)
                        complicationDrawableRight.bounds =  rPositionRight
                    else
                        complicationDrawableRight.bounds =  Rect(0,0,0,0)

                    val lPosition = sharedPreferences!!.getInt("l_position", 1)
                    val complicationDrawableLeft =  mComplicationDrawableSparseArray!![0]

                    // In the top layout the left slot always gets empty bounds, whatever its saved
                    // position, so it never draws and never receives taps.
                    complicationDrawableLeft.bounds =   Rect(0,0,0,0)
                }else{
                    // Bottom layout: both buttons are vertically centred on the "00:00" row. The
                    // halving uses Int division. Example: height 454, y1 636 gives 281.98; with
                    // row height 70 and button 90, 35 - 45 = -10, so the top is 271.98, truncated
                    // to 271.
                    val finalBottomYPosition = (height*y1)/1024 + (dynamicLayout_bottom.height/2-complButtonHeight/2)
                    // The left button starts half a button width in from the left edge, at 45
                    // pixels for a 90-pixel button.
                    val finalBottomXPositionLeft = (complButtonWidth/2)
                    rectLeft = Rect(
                        finalBottomXPositionLeft.toInt(),
                        finalBottomYPosition.toInt(), (finalBottomXPositionLeft + complButtonWidth).toInt(),
                        (finalBottomYPosition + complButtonHeight).toInt()
                    )
                    val lPositionLeft =   Rect(
                        finalBottomXPositionLeft.toInt(),
                        finalBottomYPosition.toInt(), (finalBottomXPositionLeft + complButtonWidth).toInt(),
                        (finalBottomYPosition + complButtonHeight).toInt()
                    )

                    val lPosition = sharedPreferences!!.getInt("l_position", 1)
                    val complicationDrawableLeft =  mComplicationDrawableSparseArray!![0]
                    if (lPosition>0) {
                        complicationDrawableLeft.bounds = lPositionLeft
                    }
                    else
                        complicationDrawableLeft.bounds =  Rect(0,0,0,0)

                    // The right button's left edge is width minus one button minus button / 2.5.
                    // With width 454 and button 90 that is 454 - 90 - 36 = 328.
                    val finalBottomXPositionRight = (width-complButtonWidth) - complButtonWidth/2.5f
                    rectRight = Rect(
                        finalBottomXPositionRight.toInt(),
                        finalBottomYPosition.toInt(), (finalBottomXPositionRight + complButtonWidth).toInt(),
                        (finalBottomYPosition + complButtonHeight).toInt()
                    )
                    val rPositionRight =   Rect(
                        finalBottomXPositionRight.toInt(),
                        finalBottomYPosition.toInt(), (finalBottomXPositionRight + complButtonWidth).toInt(),
                        (finalBottomYPosition + complButtonHeight).toInt()
                    )
                    val rPosition = sharedPreferences!!.getInt("r_position", 2)
                    val complicationDrawableRight =  mComplicationDrawableSparseArray!![1]
                    if (rPosition>0)
                        complicationDrawableRight.bounds =  rPositionRight
                    else
                        complicationDrawableRight.bounds =  Rect(0,0,0,0)
                }
            }else {
                // Analog layout: both buttons sit 17 dp above the bottom edge, with a 6 dp side
                // margin, converted to pixels for the device density. At density 2 on a 454-pixel
                // screen with 90-pixel buttons, the top is 454 - 90 - 34 = 330, left spans 102–192
                // and right spans 262–352, mirror images about the centre.
                val offset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,17f,resources.displayMetrics).toInt()
                val sideMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,6f,resources.displayMetrics).toInt()
                val finalBottomYPosition = height - complButtonHeight - offset.toFloat()
                val finalBottomXPositionLeft = sideMargin + complButtonWidth
                rectLeft = Rect(
                    finalBottomXPositionLeft,
                    finalBottomYPosition.toInt(), finalBottomXPositionLeft + complButtonWidth,
                    (finalBottomYPosition + complButtonHeight).toInt()
                )
                val lPositionLeft =   Rect(
                    finalBottomXPositionLeft,
                    finalBottomYPosition.toInt(), finalBottomXPositionLeft + complButtonWidth,
                    (finalBottomYPosition + complButtonHeight).toInt()
                )
                // Unlike the digital layouts, the analog slots default to position 0 here, so they
                // stay hidden unless a position was saved.
                val lPosition = sharedPreferences!!.getInt("l_position", 0)
                val complicationDrawableLeft =  mComplicationDrawableSparseArray!![0]
                if (lPosition>0)
                    complicationDrawableLeft.bounds =  lPositionLeft
                else
                    complicationDrawableLeft.bounds =  Rect(0,0,0,0)
                val finalBottomXPositionRight = width - complButtonWidth*2 - sideMargin
                rectRight = Rect(
                    finalBottomXPositionRight,
                    finalBottomYPosition.toInt(), finalBottomXPositionRight + complButtonWidth,
                    (finalBottomYPosition + complButtonHeight).toInt()
                )
                val rPositionRight =   Rect(
                    finalBottomXPositionRight,
                    finalBottomYPosition.toInt(), finalBottomXPositionRight + complButtonWidth,
                    (finalBottomYPosition + complButtonHeight).toInt()
                )
                val rPosition = sharedPreferences!!.getInt("r_position", 0)
                val complicationDrawableRight =  mComplicationDrawableSparseArray!![1]
                if (rPosition>0) {
                    complicationDrawableRight.bounds = rPositionRight
                }
                else
                    complicationDrawableRight.bounds =  Rect(0,0,0,0)

            }
        }

        /**
         * Applies the time typeface (custom file or bundled font) and sets the time text size from
         * the surface width. It then builds placeholder layouts to record the pixel size of
         * "00:00" and "00". Each layout's wrap width is the measured text width, so the text stays
         * on one line.
         */
        fun initializeDynamicLayouts(){
            if (path==null || fontTimePath==null) {
                val typeface = ResourcesCompat.getFont(this@AlienWatchFace, R.font.alien_myttf)
                mTimeTextPaint.typeface = typeface
                mTimeTextPaint.color = Color.parseColor("#05F1C9")
            }else{
                mTimeTextPaint.typeface = Typeface.createFromFile(fontTimePath)
                mDateTextPaint.color = Color.parseColor(mtimecolor)
            }
            // Example: width 454 and timeFontSize 140 give 454 * 140 / 1024 = 62 with integer
            // division, so the text size is 62 pixels.
            mTimeTextPaint.textSize=((width * timeFontSize) /1024).toFloat()

            ///dynamic layout purpose
            dynamicLayout_bottom = DynamicLayout("00:00", mTimeTextPaint, mTimeTextPaint.measureText("00:00").toInt(), Layout.Alignment.ALIGN_NORMAL, 0f, 0f, false)
            dynamic_bottom_width = dynamicLayout_bottom.width
            dynamic_bottom_height = dynamicLayout_bottom.height

            dynamicLayout_hour = DynamicLayout("00", mTimeTextPaint, mTimeTextPaint.measureText("00").toInt(), Layout.Alignment.ALIGN_NORMAL, 0f, 0f, false)
            dynamic_hour_width = dynamicLayout_hour.width
            dynamic_hour_height = dynamicLayout_hour.height

            dynamicLayout_min = DynamicLayout("00", mTimeTextPaint, mTimeTextPaint.measureText("00").toInt(), Layout.Alignment.ALIGN_NORMAL, 0f, 0f, false)
            dynamic_min_width = dynamicLayout_min.width
            dynamic_min_height = dynamicLayout_min.height

            // Placeholder date layout, replaced by the real date text on every digital frame in
            // onDraw.
            dynamicLayout_date = DynamicLayout("Thu Mon 00", mDateTextPaint, mDateTextPaint.measureText("Thu Mon 00").toInt(), Layout.Alignment.ALIGN_NORMAL, 0f, 0f, false)
        }

        /**
         * Order matters here. Preferences must be loaded before the face loaders read them. The
         * loaders must run before initializeComplications, which parses mtimecolor and reads
         * fontTimePath for styling. Bitmaps, paints and the shortcut object are all created here,
         * before the first onSurfaceChanged scales them.
         */
        override fun onCreate(holder: SurfaceHolder) {
            super.onCreate(holder)
            setWatchFaceStyle(
                    WatchFaceStyle.Builder(this@AlienWatchFace)
                            .setAcceptsTapEvents(true)
                            .build()
            )
            mCalendar = Calendar.getInstance()
            val filter: IntentFilter
            if (!mRegisteredAnimationReceiver) {
                mRegisteredAnimationReceiver = true

                // The action is the package name plus ".BG_CHANGE", and the receiver is registered
                // through LocalBroadcastManager. Only broadcasts sent through that manager inside
                // this process reach it.
                filter = IntentFilter(packageName + ".BG_CHANGE")
                LocalBroadcastManager.getInstance(this@AlienWatchFace)

                    .registerReceiver(mAnimationReceiver, filter)
            }

            alienAppShortCut = AlienAppShortCut(this@AlienWatchFace)

            sharedPreferences =this@AlienWatchFace.getSharedPreferences(resources.getString(R.string.app_name), Context.MODE_PRIVATE)

            mOverlayBitmap = BitmapFactory.decodeResource(resources, R.drawable.shortcut_overlay)

            mComplicationBitmap = BitmapFactory.decodeResource(resources, R.drawable.alien_complication)

            shortcutPaint.color = Color.WHITE
            shortcutPaint.typeface = ResourcesCompat.getFont(this@AlienWatchFace,R.font.shortcut)
            // Shortcut label size is a fixed 15 pixels and is not scaled with the screen.
            shortcutPaint.textSize = 15f

            isDigital=sharedPreferences!!.getBoolean("watch_type_digital",true)
            is24Hour = sharedPreferences!!.getBoolean("is24Hour",true)
            mAmbientBackgroundBitmap= BitmapFactory.decodeResource(resources, R.drawable.ambient_bg_digital)
            mAmbientBackgroundBitmap_analog=BitmapFactory.decodeResource(resources, R.drawable.ambient_bg_analog)

            mAmbientTimeTextPaint.color= Color.parseColor("#92b6ff")
            // Ambient digital text uses a fixed 100-pixel size, unlike the interactive text, which
            // scales with the screen width.
            mAmbientTimeTextPaint.textSize=100f
            mAmbientTimeTextPaint.typeface= ResourcesCompat.getFont(this@AlienWatchFace,R.font.ambient_ttf)

            mBackgroundPaint = Paint().apply {
                color = Color.BLACK
            }
            mWatchHandColor = Color.WHITE

            mHourPaint = Paint().apply {
                color = mWatchHandColor
                strokeWidth = 5f
                isAntiAlias = true
                strokeCap = Paint.Cap.ROUND
                isFilterBitmap=true
            }

            mMinutePaint = Paint().apply {
                color = mWatchHandColor
                strokeWidth = 3f
                isAntiAlias = true
                strokeCap = Paint.Cap.ROUND
                isFilterBitmap=true
            }

            mSecondPaint = Paint().apply {
                color = Color.WHITE
                strokeWidth = 2f
                isAntiAlias = true
                strokeCap = Paint.Cap.ROUND
                isFilterBitmap=true
            }

            //initialization for digital watch face radable member
            mWatchTextColor = Color.WHITE
            setTimeAndDate()

            //intilaization of analog and digital watch face data
            if (!isDigital){
                analogWatchFaceData()
            }else{
                //for digital watch face
                digitalWatchFaceData()
            }
            // Must stay after the loaders above, because complication colours and fonts come from
            // the values they set.
            initializeComplications()
        }

        /**
         * Sets up complications. It starts the provider retriever on a cached thread pool, creates
         * one drawable per id from the same style resource, and styles each drawable's text,
         * title, icon and ranged value for both modes with the face font and colour. It registers
         * default system providers for the enabled slots, activates all ids, and requests provider
         * info when at least one slot is enabled.
         */
        private fun initializeComplications() {
            log(this@AlienWatchFace, "wear", "initializeComplications()")

            mProviderInfoRetriever = ProviderInfoRetriever(applicationContext,
                Executors.newCachedThreadPool())
            mProviderInfoRetriever!!.init()

            mWatchFaceComponentName = ComponentName(this@AlienWatchFace, AlienWatchFace::class.java)
            mActiveComplicationDataSparseArray = SparseArray(COMPLICATION_IDS.size)
            val complicationDrawableLeft =
                getDrawable(R.drawable.custom_complication_styles) as ComplicationDrawable
            complicationDrawableLeft.setContext(applicationContext)
            val complicationDrawableRight =
                getDrawable(R.drawable.custom_complication_styles) as ComplicationDrawable
            complicationDrawableRight.setContext(applicationContext)
            val complicationDrawableTop =
                getDrawable(R.drawable.custom_complication_styles) as ComplicationDrawable
            complicationDrawableTop.setContext(applicationContext)
            mComplicationDrawableSparseArray = SparseArray(COMPLICATION_IDS.size)
            mComplicationDrawableSparseArray!!.put(0, complicationDrawableLeft)
            mComplicationDrawableSparseArray!!.put(1, complicationDrawableRight)
            mComplicationDrawableSparseArray!!.put(2, complicationDrawableTop)
            // Styles every id, including id 2, even though only ids 0 and 1 receive bounds
            // elsewhere.
            for (complicationId in COMPLICATION_IDS) {
                val complicationDrawable = mComplicationDrawableSparseArray!![complicationId]
                if (fontTimePath!=null) {
                    // With a custom font path, each setter gets its own Typeface created from the
                    // file. Without one, the bundled shortcut_font asset is used.
                    complicationDrawable.setTextTypefaceActive(Typeface.createFromFile(fontTimePath))
                    complicationDrawable.setTitleTypefaceActive(Typeface.createFromFile(fontTimePath))
                    complicationDrawable.setTextTypefaceAmbient(Typeface.createFromFile(fontTimePath))
                    complicationDrawable.setTitleTypefaceAmbient(Typeface.createFromFile(fontTimePath))
                }else{
                    complicationDrawable.setTextTypefaceActive(Typeface.createFromAsset(assets,"shortcut_font.ttf"))
                    complicationDrawable.setTitleTypefaceActive(Typeface.createFromAsset(assets,"shortcut_font.ttf"))
                    complicationDrawable.setTextTypefaceAmbient(Typeface.createFromAsset(assets,"shortcut_font.ttf"))
                    complicationDrawable.setTitleTypefaceAmbient(Typeface.createFromAsset(assets,"shortcut_font.ttf"))
                }
                complicationDrawable.setTextColorActive(Color.parseColor(mtimecolor))
                complicationDrawable.setTitleColorActive(Color.parseColor(mtimecolor))
                complicationDrawable.setIconColorActive(Color.parseColor(mtimecolor))
                complicationDrawable.setRangedValuePrimaryColorActive(Color.parseColor(mtimecolor))

                complicationDrawable.setTextColorAmbient(Color.parseColor(mtimecolor))
                complicationDrawable.setTitleColorAmbient(Color.parseColor(mtimecolor))
                complicationDrawable.setIconColorAmbient(Color.parseColor(mtimecolor))
                complicationDrawable.setRangedValuePrimaryColorAmbient(Color.parseColor(mtimecolor))
            }

            // Saved slot positions, defaulting to 1, 2 and 3. As traced through
            // COMPLICATION_VALUES, left at 1 picks index 0 and right at 2 picks index 1; position
            // 0 skips the default provider.
            val lPosition = sharedPreferences!!.getInt("l_position", 1)
            val rPosition = sharedPreferences!!.getInt("r_position", 2)
            val cPosition = sharedPreferences!!.getInt("c_position",3)
            if (lPosition>0)
                setDefaultSystemComplicationProvider(0, COMPLICATION_VALUES[lPosition-1])
            if (rPosition>0)
                setDefaultSystemComplicationProvider(1, COMPLICATION_VALUES[rPosition-1])
            if (cPosition>0)
                setDefaultSystemComplicationProvider(2, COMPLICATION_VALUES[cPosition-1])

            // Spreads the id array as varargs so the framework sends data for ids 0, 1 and 2.
            setActiveComplications(*COMPLICATION_IDS)
            if (lPosition>0 || rPosition>0|| cPosition>0)
                retrieveInitialComplicationsData()
        }

        /**
         * Stops the tick chain first, so no queued redraw reaches a destroyed engine. Then the
         * local receiver is unregistered and the retriever released. The time zone receiver is
         * handled by onVisibilityChanged, not here.
         */
        override fun onDestroy() {
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME)
            if (mRegisteredAnimationReceiver) {
                mRegisteredAnimationReceiver = false

                LocalBroadcastManager.getInstance(this@AlienWatchFace)
                    .unregisterReceiver(mAnimationReceiver)
            }
            mProviderInfoRetriever?.release()
            super.onDestroy()
        }

        /**
         * Caches the device's low-bit and burn-in flags, both defaulting to false when the
         * property is absent.
         */
        override fun onPropertiesChanged(properties: Bundle) {
            mLowBitAmbient = properties.getBoolean(
                WatchFaceService.PROPERTY_LOW_BIT_AMBIENT, false, )
            mBurnInProtection = properties.getBoolean(
                WatchFaceService.PROPERTY_BURN_IN_PROTECTION, false, )
        }

        /**
         * Called by the framework about once a minute, including in ambient mode, where the
         * per-frame handler is stopped. The redraw keeps the ambient minute current.
         */
        override fun onTimeTick() {
            setTimeAndDate()
            invalidate()
        }

        /**
         * Analog: the ambient paints turn white, and the hour and minute paints return to
         * mWatchHandColor on exit. Digital: the time and date paints turn white in ambient mode
         * and return to mWatchTextColor on exit. updateTimer then stops ticking in ambient mode or
         * restarts it when interactive.
         */
        override fun onAmbientModeChanged(ambient: Boolean) {
            mAmbient = ambient
            if (!isDigital) {
                if (ambient) {
                    mHourPaint.color = Color.WHITE
                    mMinutePaint.color=Color.WHITE
                    mSecondPaint.color = Color.WHITE
                }else{
                    mHourPaint.color = mWatchHandColor
                    mMinutePaint.color=mWatchHandColor
                }
            } else {
                if (ambient) {
                    mTimeTextPaint.color=Color.WHITE
                    mDateTextPaint.color=Color.WHITE
                }else{
                    mTimeTextPaint.color=mWatchTextColor
                    mDateTextPaint.color=mWatchTextColor
                }
            }
            updateTimer()
        }

        override fun onInterruptionFilterChanged() {
        }

            /**
             * Scales the analog background so its width equals the surface width, keeping aspect
             * ratio. Hand bitmaps are treated as drawn for a 1024-pixel face and scaled to the
             * real size. Each offset is converted with the unscaled bitmap height, so it is
             * computed before the bitmap is replaced. Example: height 454, a 300-pixel hour hand
             * and offset 51 give a scaled height of 133, and hourOffSet = 51 * 133 / 300 = 22.
             */
            fun scaleAnalogData(){
                scale = width.toFloat() / mBackgroundBitmap.width.toFloat()
                mBackgroundBitmap = Bitmap.createScaledBitmap(
                    mBackgroundBitmap, (mBackgroundBitmap.width * scale).toInt(),
                    (mBackgroundBitmap.height * scale).toInt(),
                    true
                )
                mCenterX = width / 2f
                mCenterY = height / 2f
                val scaledHWidth = width * mHourBitmap.width / 1024
                val scaledHHeight = height * mHourBitmap.height / 1024
                // Uses mHourBitmap.height before reassignment. Moving this below the
                // createScaledBitmap call would divide by the already scaled height and give a
                // different offset.
                hourOffSet = offSetHourHeight*scaledHHeight/mHourBitmap.height
                mHourBitmap = Bitmap.createScaledBitmap(mHourBitmap, scaledHWidth, scaledHHeight, true)
                val scaledMWidth = width * mMinuteBitmap.width / 1024
                val scaledMHeight = height * mMinuteBitmap.height / 1024
                minuteOffSet = offSetMinuteHeight*scaledMHeight/mMinuteBitmap.height
                mMinuteBitmap = Bitmap.createScaledBitmap(
                    mMinuteBitmap, scaledMWidth, scaledMHeight,
                    true
                )
                val scaledSWidth = width * mSecondBitmap.width / 1024
                val scaledSHeight = height * mSecondBitmap.height / 1024
                secondOffSet = offSetSecondHeight*scaledSHeight/mSecondBitmap.height
                mSecondBitmap = Bitmap.createScaledBitmap(
                    mSecondBitmap, scaledSWidth, scaledSHeight,
                    true
                )
            }
        /**
         * Digital faces only scale the background, the same way as the analog one. The text
         * geometry comes from initializeDynamicLayouts and the per-frame sizing in onDraw.
         */
        fun scaleDigitalData(){
            mCenterX = width / 2f
            mCenterY = height / 2f
            scale = width.toFloat() / mBackgroundBitmap.width
            mBackgroundBitmap = Bitmap.createScaledBitmap(
                mBackgroundBitmap, (mBackgroundBitmap.width * scale).toInt(),
                (mBackgroundBitmap.height * scale).toInt(), true
            )
        }

        /**
         * Records the surface size and scales the shortcut overlay to the full width. It
         * re-decodes and scales the ambient hands, so every surface change starts from the
         * originals. The type-specific scaling then follows, and after it the text and
         * complication geometry is rebuilt.
         */
        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)
            this.width=width
            this.height=height
            //common code for digital and analog

            //overlay bitmap
            val scale: Float = width.toFloat() / mOverlayBitmap.width.toFloat()
            mOverlayBitmap = Bitmap.createScaledBitmap(
                mOverlayBitmap,
                (mOverlayBitmap.width * scale).toInt(), (mOverlayBitmap.height * scale).toInt(), true
            )
            mAmbientHourBitmap=BitmapFactory.decodeResource(resources, R.drawable.ambient_hour)
            mAmbientMinuteBitmap=BitmapFactory.decodeResource(resources, R.drawable.ambient_minute)
            // Ambient hands use the same 1024-unit scaling as the interactive hands. For example,
            // width 454 and a 40-pixel source width give 454 * 40 / 1024 = 17 pixels.
            val ahWidth = width * mAmbientHourBitmap.getWidth() / 1024
            val ahHeight = height * mAmbientHourBitmap.getHeight() / 1024
            // The fixed 18 source pixels play the role the saved hour offset plays for the
            // interactive hand, converted to scaled pixels the same way.
            hourAmbientOffSet = 18*ahHeight/mAmbientHourBitmap.getHeight()
            mAmbientHourBitmap = Bitmap.createScaledBitmap(
                mAmbientHourBitmap,
                ahWidth, ahHeight,
                true
            )

            val amlWidth = width * mAmbientMinuteBitmap.getWidth() / 1024
            val amlHeight = height * mAmbientMinuteBitmap.getHeight() / 1024
            val minuteAmbientOffset = 30*amlHeight/mAmbientMinuteBitmap.getHeight()
            mAmbientMinuteBitmap = Bitmap.createScaledBitmap(
                mAmbientMinuteBitmap,
                amlWidth, amlHeight,
                true
            )


            // The type-specific scaling must follow the field updates above and run before the
            // layout steps. initializeDynamicLayouts sets the text sizes that
            // drawComplicationsBGView reads.
            if (!isDigital){
                scaleAnalogData()
            }else {
                //scale background data
                scaleDigitalData()
            }

                if (!mBurnInProtection && !mLowBitAmbient) {
                    Bitmap.createBitmap(mBackgroundBitmap.width, mBackgroundBitmap.height, Bitmap.Config.ARGB_8888)
                }


            // initializeDynamicLayouts must run before drawComplicationsBGView, which reads the
            // layouts' sizes to place the buttons.
            initializeDynamicLayouts()
           drawComplicationsBGView()
        }

        /**
         * Paints one of three modes. The loading GIF takes precedence; otherwise the ambient or
         * interactive face is drawn, followed by interactive complications, hands or text, and the
         * shortcut overlay. The calendar is set to the current time first, so every element in a
         * frame shows the same moment.
         */
        override fun onDraw(canvas: Canvas, bounds: Rect) {
            val now = System.currentTimeMillis()
            mCalendar.timeInMillis = now
            if (isInProcess){
                canvas.drawColor(Color.BLACK)
                val now1 = SystemClock.uptimeMillis()

                if (movieStart == 0L) {
                    movieStart = now1
                }
                // Loop position is elapsed uptime modulo the GIF duration. For example, 2500 ms
                // elapsed with a 1000 ms GIF gives frame time 500. A duration of 0 would throw
                // ArithmeticException in the modulo.
                val relTime: Int = (((now1 - movieStart) % movie!!.duration())).toInt()
                movie?.setTime(relTime)

                canvas.save()
                // Stretch the loading animation over the whole canvas.
                canvas.scale(
                    canvas.width.toFloat() / movie!!.width(),
                    canvas.height.toFloat() / movie!!.height()
                )
                movie!!.draw(canvas, 0f, 0f)
                canvas.restore()
                // Requests the next frame directly, so the animation keeps running even though
                // EngineHandler is not driving redraws.
                invalidate()
            }else{
            if (mAmbient) {
                if (!isDigital){

                    // Stretches the ambient background to the canvas with unfiltered scaling;
                    // after the first frame the size already matches.
                    mAmbientBackgroundBitmap_analog=Bitmap.createScaledBitmap(mAmbientBackgroundBitmap_analog, canvas.width, canvas.height,false);
                    canvas.drawBitmap(mAmbientBackgroundBitmap_analog, 0.0f, 0.0f, Paint())
                    // The minute hand turns 6 degrees per minute. The hour hand turns 30 degrees
                    // per hour of the 12-hour HOUR field plus half a degree per minute. At 3:30
                    // the hour hand is at 90 + 15 = 105 degrees and the minute hand at 180.
                    val minutesRotation = mCalendar[Calendar.MINUTE] * 6f
                    val hoursRotation: Float =
                        (mCalendar[Calendar.MINUTE] / 2f + mCalendar[Calendar.HOUR] * 30)

                    canvas.save()
                    canvas.rotate(hoursRotation, mCenterX, mCenterY)
                    // Each hand is centred horizontally, with its top at centre minus (height
                    // minus offset). The offset's worth of pixels therefore extends past the
                    // pivot, and the rotation turns the hand about that point.
                    canvas.drawBitmap(
                        mAmbientHourBitmap,
                        (width / 2).toFloat() - mAmbientHourBitmap.getWidth() / 2,
                        ((height / 2).toFloat() - (mAmbientHourBitmap.getHeight() - hourAmbientOffSet)),
                        mHourPaint
                    )
                    // Rotations accumulate inside save/restore, so rotating by the difference
                    // leaves the canvas at the minute angle, starting from the hour angle.
                    canvas.rotate(minutesRotation - hoursRotation, mCenterX, mCenterY)
                    canvas.drawBitmap(
                        mAmbientMinuteBitmap,
                        (width / 2).toFloat() - mAmbientMinuteBitmap.getWidth() / 2,
                        ((height / 2).toFloat() - mAmbientMinuteBitmap.getHeight()),
                        mMinutePaint
                    )
                    canvas.restore()
                }else {
                    //scale background bitmap according to device bounds resilution
                    mAmbientBackgroundBitmap=Bitmap.createScaledBitmap(mAmbientBackgroundBitmap, canvas.width, canvas.height,false);
                    canvas.drawBitmap(mAmbientBackgroundBitmap, 0.0f, 0.0f, Paint())
                    // Ambient digital time uses the 12- or 24-hour pattern, in the default locale.
                    var text:String=""
                    if (!is24Hour) {
                        text = SimpleDateFormat(
                            "hh:mm",
                            Locale.getDefault()
                        ).format(mCalendar.time)
                    } else {
                        text = SimpleDateFormat(
                            "HH:mm",
                            Locale.getDefault()
                        ).format(mCalendar.time)
                    }
                    // Center the time text on the canvas.
                    val rect = Rect(0,0,canvas.width,canvas.height)
                    // Centres the text. The box's right and bottom are first set to the text width
                    // and line height, then left and top are shifted by half the spare space. The
                    // baseline is top minus ascent. Example: canvas 454 wide with text 250 wide
                    // gives left = 102.
                    val textBounds = RectF(rect)
                    textBounds.right =
                        mAmbientTimeTextPaint.measureText(text, 0, text.length)
                    textBounds.bottom =
                        mAmbientTimeTextPaint.descent() - mAmbientTimeTextPaint.ascent()
                    textBounds.left += (rect.width() - textBounds.right) / 2.0f
                    textBounds.top += (rect.height() - textBounds.bottom) / 2.0f
                    canvas.drawText(
                        text, textBounds.left,
                        textBounds.top - mAmbientTimeTextPaint.ascent(), mAmbientTimeTextPaint
                    )
                }
            } else {
                // Draw the background.
                canvas.drawBitmap(mBackgroundBitmap, 0f, 0f, mBackgroundPaint)
            }

            if (!mAmbient) {

                // Complications are shown only when this preference is on. Analog faces also draw
                // the button bitmap behind each enabled left or right slot, while digital faces
                // draw only the drawables. Each drawable draws inside its bounds, so a slot with
                // empty bounds shows nothing.
                if (sharedPreferences!!.getBoolean("toggle_button_complication_status",false)){
                    for (complicationId in COMPLICATION_IDS) {
                        val complicationDrawable: ComplicationDrawable = mComplicationDrawableSparseArray!![complicationId]
                       when(complicationId){
                           0->{
                               if (sharedPreferences!!.getInt("l_position", 1)>0 && !isDigital)
                                   canvas.drawBitmap(mComplicationBitmap!!,rectLeft!!.left.toFloat(),rectLeft!!.top.toFloat(),null)
                           }
                           1->{
                               if (sharedPreferences!!.getInt("r_position", 2)>0 && !isDigital)
                                  canvas.drawBitmap(mComplicationBitmap!!,rectRight!!.left.toFloat(),rectRight!!.top.toFloat(),null)
                           }
                       }
                        complicationDrawable.draw(canvas, now)
                    }
                }
                //drawing
                if (!isDigital) {
                    // Seconds include the fraction from milliseconds, giving a smooth sweep. For
                    // example, 15.5 seconds gives 93 degrees.
                    val seconds = (mCalendar[Calendar.SECOND]
                            + mCalendar[Calendar.MILLISECOND] / 1000f)
                    val secondsRotation = seconds * 6f

                    val minutesRotation = mCalendar[Calendar.MINUTE] * 6f

                    val hoursRotation: Float =
                        (mCalendar[Calendar.MINUTE] / 2f + mCalendar[Calendar.HOUR] * 30)

                    canvas.save()
                    canvas.rotate(hoursRotation, mCenterX, mCenterY)
                    canvas.drawBitmap(
                        mHourBitmap,
                        (width / 2).toFloat() - mHourBitmap.getWidth() / 2,
                        ((height / 2).toFloat() - (mHourBitmap.getHeight() - hourOffSet)),
                        mHourPaint
                    )
                    canvas.rotate(minutesRotation - hoursRotation, mCenterX, mCenterY)
                    canvas.drawBitmap(
                        mMinuteBitmap,
                        (width / 2).toFloat() - mMinuteBitmap.getWidth() / 2,
                        ((height / 2).toFloat() - (mMinuteBitmap.getHeight() - minuteOffSet)),
                        mMinutePaint
                    )
                    if (!mAmbient) {
                        canvas.rotate(secondsRotation - minutesRotation, mCenterX, mCenterY)
                        canvas.drawBitmap(
                            mSecondBitmap,
                            (width / 2).toFloat() - mSecondBitmap.getWidth() / 2,
                            ((height / 2).toFloat() - (mSecondBitmap.getHeight() - secondOffSet)),
                            mSecondPaint
                        )
                    }
                    canvas.restore()

                }else{
                    // Maps the design-space positions to pixels using the canvas size: time anchor
                    // (x1, y1), minute anchor (x2, y2) and date row y3.
                    val x =  canvas.width * x1 / 1024f
                    val y = canvas.height * y1 / 1024f
                    val dateY = canvas.height * y3 / 1024f
                    val minuteX = canvas.width * x2 / 1024f
                    val minuteY = canvas.height * y2 / 1024f
                    // Sizes are recomputed from the canvas width on every frame, overriding the
                    // size set in initializeDynamicLayouts.
                    mTimeTextPaint.textSize=((canvas.width * timeFontSize) /1024).toFloat()
                    mDateTextPaint.textSize=((canvas.width * dateFontSize ) /1024).toFloat()
                    var picTime :String =""
                    // The bottom layout shows hours and minutes together. The top layout shows
                    // hours alone here, and minutes are drawn separately below.
                    picTime = if (isBottom) {
                        if (!is24Hour) {
                            SimpleDateFormat(
                                "hh:mm",
                                Locale.getDefault()
                            ).format(mCalendar.time)
                        } else {
                            SimpleDateFormat(
                                "HH:mm",
                                Locale.getDefault()
                            ).format(mCalendar.time)

                        }
                    } else {
                        if (!is24Hour) {
                            SimpleDateFormat(
                                "hh",
                                Locale.getDefault()
                            ).format(mCalendar.time)
                        } else {
                            SimpleDateFormat(
                                "HH",
                                Locale.getDefault()
                            ).format(mCalendar.time)
                        }
                    }
                    if (isBottom) {
                        val vingetePaint = Paint()
                        vingetePaint.color=Color.TRANSPARENT
                        // The anchor box starts at (x, y) and has the placeholder layout's size.
                        // The live text is centred on the box's centreX. Example: x = 136, box
                        // width 150, so centre 211; 140-pixel text starts at 211 - 70 = 141.
                        val rect = Rect(x.toInt(), y.toInt(), (x + dynamic_bottom_width).toInt(), (y + dynamic_bottom_height).toInt())
                        canvas.drawRect(rect,vingetePaint)
                        // Rebuilt on every frame with the current text, and wrapped at its own
                        // measured width so it stays on one line.
                        dynamicLayout_bottom = DynamicLayout(picTime, mTimeTextPaint, mTimeTextPaint.measureText(picTime).toInt(), Layout.Alignment.ALIGN_NORMAL, 0f, 0f, false)
                        val i = rect.centerX() - dynamicLayout_bottom.width / 2
                        canvas.save()
                        canvas.translate(i.toFloat(), y)
                        dynamicLayout_bottom.draw(canvas)
                        canvas.restore()
                    } else {
                        val vingetePaint = Paint()
                        vingetePaint.color=Color.TRANSPARENT
                        val rect = Rect(x.toInt(), y.toInt(), (x + dynamic_hour_width).toInt(), (y + dynamic_hour_height).toInt())
                        canvas.drawRect(rect,vingetePaint)
                        dynamicLayout_hour = DynamicLayout(picTime, mTimeTextPaint, mTimeTextPaint.measureText(picTime).toInt(), Layout.Alignment.ALIGN_NORMAL, 0f, 0f, false)
                        val i = rect.centerX() - dynamicLayout_hour.width / 2
                        canvas.save()
                        canvas.translate(i.toFloat(), y)
                        dynamicLayout_hour.draw(canvas)
                        canvas.restore()
                    }

                    // Minutes get their own anchor box only in the top layout, positioned from x2
                    // and y2.
                    if (!isBottom) {
                        picTime = SimpleDateFormat("mm", Locale.getDefault()).format(mCalendar.time)
                        val vingetePaint = Paint()
                        vingetePaint.color=Color.TRANSPARENT
                        val rect = Rect(minuteX.toInt(), minuteY.toInt(), (minuteX + dynamic_min_width).toInt(), (minuteY + dynamic_min_height).toInt())
                        canvas.drawRect(rect,vingetePaint)
                        dynamicLayout_min = DynamicLayout(picTime, mTimeTextPaint, mTimeTextPaint.measureText(picTime).toInt(), Layout.Alignment.ALIGN_NORMAL, 0f, 0f, false)
                        val i = rect.centerX() - dynamicLayout_min.width / 2
                        canvas.save()
                        canvas.translate(i.toFloat(), minuteY)
                        dynamicLayout_min.draw(canvas)
                        canvas.restore()
                    }
                    // Date pattern in the default locale: abbreviated month, a comma, abbreviated
                    // weekday, then day of month. It is centred on the same anchor box as the
                    // bottom time, built from x1, y1 and the bottom size, and drawn at row y3 in
                    // both layouts.
                    picTime = SimpleDateFormat("MMM,EE dd", Locale.getDefault()).format(mCalendar.time)
                    dynamicLayout_date = DynamicLayout(picTime, mDateTextPaint, mDateTextPaint.measureText(picTime).toInt(), Layout.Alignment.ALIGN_NORMAL, 0f, 0f, false)

                    canvas.save()

                    val vingetePaint = Paint()
                    vingetePaint.color=Color.TRANSPARENT
                    val rect = Rect(x.toInt(), y.toInt(), (x + dynamic_bottom_width).toInt(), (y + dynamic_bottom_height).toInt())
                    val i = rect.centerX() - dynamicLayout_date.width / 2
                    canvas.translate(i.toFloat(), dateY)
                    dynamicLayout_date.draw(canvas)
                    canvas.restore()
            }
                // The shortcut overlay is drawn last, over everything else, when its preference is
                // on. It receives the canvas width and centre for placement.
                if (sharedPreferences!!.getBoolean("toggle_button_status",false)) {
                    if (!mAmbient) {
                        //draw overlay over the screen for shortcut start
                        canvas.drawBitmap(mOverlayBitmap, 0.0f, 0.0f, null)

                        alienAppShortCut.drawShortcuts(canvas,shortcutPaint,isBottom,isDigital,canvas.width.toFloat(),canvas.width/2f,canvas.height/2f)
                        //draw overlay over the screen for shortcut end
                    }
                }
            }
            }
        }

        /**
         * The time zone receiver is registered only while visible. On becoming visible the
         * calendar takes the current default zone, covering changes missed while hidden.
         * updateTimer then matches ticking to the new visibility.
         */
        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            if (visible) {
                if (!mRegisteredTimeZoneReceiver) {
                    mRegisteredTimeZoneReceiver = true
                    val filter = IntentFilter(Intent.ACTION_TIMEZONE_CHANGED)
                    registerReceiver(mTimeZoneReceiver, filter)
                }
                mCalendar.timeZone = TimeZone.getDefault()
                invalidate()
            } else {
                if (mRegisteredTimeZoneReceiver) {
                    mRegisteredTimeZoneReceiver = false
                    unregisterReceiver(mTimeZoneReceiver)
                }
            }

            // Check and trigger whether or not timer should be running (only
            // in active mode).
            updateTimer()
        }

        /**
         * Only plain taps are handled. Shortcut handling and complication handling are checked
         * independently, so one tap can reach both when both preferences are on. A complication
         * with a tap action fires its PendingIntent. One without permission launches the
         * permission helper. The face is redrawn after any tap command.
         */
        override fun onTapCommand(tapType: Int, x: Int, y: Int) {
            when (tapType) {
                WatchFaceService.TAP_TYPE_TAP -> {if(sharedPreferences!!.getBoolean("toggle_button_status",false) && !mAmbient){
                    alienAppShortCut.handleTap(x,y, isDigital, isBottom)
                }
                    if (sharedPreferences!!.getBoolean("toggle_button_complication_status",false)){
                    //fire the pending intent after created by watch with its application
                    val tappedComplicationId = getTappedComplicationId(x, y)
                    if (tappedComplicationId != -1) {
                        log(this@AlienWatchFace, "wear", "onComplicationTap()")
                        val complicationData = mActiveComplicationDataSparseArray!![tappedComplicationId]
                        if (complicationData != null) {
                            if (complicationData.tapAction != null) {
                                try {
                                    complicationData.tapAction!!.send()
                                } catch (e: PendingIntent.CanceledException) {
                                    log(
                                        this@AlienWatchFace,
                                        "wear",
                                        "onComplicationTap() tap action error: $e"
                                    )
                                }
                            } else if (complicationData.type == ComplicationData.TYPE_NO_PERMISSION) {

                                // Watch face does not have permission to receive complication data, so launch
                                // permission request helper.
                                val componentName = ComponentName(
                                    applicationContext,
                                    AlienWatchFace::class.java
                                )

                                val permissionRequestIntent =
                                    ComplicationHelperActivity.createPermissionRequestHelperIntent(
                                        applicationContext, componentName
                                    )
                                // A new-task flag is required because the activity is started from
                                // a service context, not an activity.
                                permissionRequestIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                try {
                                    startActivity(permissionRequestIntent)
                                } catch (e: ActivityNotFoundException) {
                                    toast(this@AlienWatchFace,"Complication not found")
                                }
                            }
                        } else {
                            log(
                                this@AlienWatchFace,
                                "wear",
                                "No PendingIntent for complication $tappedComplicationId."
                            )
                        }
                    }
                }
                }
            }
            invalidate()
        }

        /**
         * Asks the retriever for provider info for all ids of this watch face component.
         * ComplicationProviderInfoCallback receives both the service and this engine.
         */
        fun retrieveInitialComplicationsData() {
            val listener = ComplicationProviderInfoCallback(this@AlienWatchFace, this)

            mProviderInfoRetriever!!.retrieveProviderInfo(
                listener,
                mWatchFaceComponentName,
                *COMPLICATION_IDS)
        }

        /**
         * Starts/stops the [mUpdateTimeHandler] timer based on the state of the watch face.
         */
        fun updateTimer() {
            // Removing pending messages first keeps a single redraw chain. The chain restarts
            // immediately only when visible and interactive; in ambient mode onTimeTick takes
            // over.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME)
            if (isVisible && !mAmbient) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME)
            }
        }

        /**
         * Reloads the watch face settings when the configuration broadcast arrives.
         */
        inner class MessageReceiver : BroadcastReceiver() {
            /**
             * With LOADING true, the receiver only toggles the GIF: isInProcess becomes the
             * opposite of STOPLOADING, so STOPLOADING true ends the animation. Any other broadcast
             * ends loading and reruns the whole setup chain from preferences. It also restyles
             * complications, re-registers left and right default providers, refreshes shortcuts,
             * and sends a result message to connected nodes.
             */
            override fun onReceive(context: Context, intent: Intent) {
                val stopLoading = intent.getBooleanExtra("STOPLOADING",false)
                if (intent.getBooleanExtra("LOADING",false)) {
                    isInProcess =!stopLoading
                    invalidate()
                }else{
                    isInProcess =false
                    isDigital=sharedPreferences!!.getBoolean("watch_type_digital",true)
                    is24Hour = sharedPreferences!!.getBoolean("is24Hour",true)
                    isOnlyShortcut = sharedPreferences!!.getBoolean("only_shortcut",false)
                    // Scaling follows loading immediately because the loaders replace bitmaps with
                    // unscaled ones. It uses the width and height from the last surface change.
                    if (!isDigital){
                        analogWatchFaceData()
                        scaleAnalogData()
                    }else{
                        digitalWatchFaceData()
                        scaleDigitalData()
                    }
                    initializeDynamicLayouts()
                    drawComplicationsBGView()
                    for (complicationId in COMPLICATION_IDS) {
                        val complicationDrawable = mComplicationDrawableSparseArray!![complicationId]
                        if (fontTimePath!=null) {
                            complicationDrawable.setTextTypefaceActive(Typeface.createFromFile(fontTimePath))
                            complicationDrawable.setTitleTypefaceActive(Typeface.createFromFile(fontTimePath))
                            complicationDrawable.setTextTypefaceAmbient(Typeface.createFromFile(fontTimePath))
                            complicationDrawable.setTitleTypefaceAmbient(Typeface.createFromFile(fontTimePath))
                        }else{
                            complicationDrawable.setTextTypefaceActive(Typeface.createFromAsset(assets,"shortcut_font.ttf"))
                            complicationDrawable.setTitleTypefaceActive(Typeface.createFromAsset(assets,"shortcut_font.ttf"))
                            complicationDrawable.setTextTypefaceAmbient(Typeface.createFromAsset(assets,"shortcut_font.ttf"))
                            complicationDrawable.setTitleTypefaceAmbient(Typeface.createFromAsset(assets,"shortcut_font.ttf"))
                        }
                        complicationDrawable.setTextColorActive(Color.parseColor(mtimecolor))
                        complicationDrawable.setTitleColorActive(Color.parseColor(mtimecolor))
                        complicationDrawable.setIconColorActive(Color.parseColor(mtimecolor))
                        complicationDrawable.setRangedValuePrimaryColorActive(Color.parseColor(mtimecolor))

                        complicationDrawable.setTextColorAmbient(Color.parseColor(mtimecolor))
                        complicationDrawable.setTitleColorAmbient(Color.parseColor(mtimecolor))
                        complicationDrawable.setIconColorAmbient(Color.parseColor(mtimecolor))
                        complicationDrawable.setRangedValuePrimaryColorAmbient(Color.parseColor(mtimecolor))
                    }

                    val lPosition = sharedPreferences!!.getInt("l_position", 1)
                    val rPosition = sharedPreferences!!.getInt("r_position", 2)
                    // cPosition only affects whether provider info is requested; this reload
                    // registers default providers for the left and right slots only.
                    val cPosition = sharedPreferences!!.getInt("c_position",3)
                    if (lPosition>0)
                        setDefaultSystemComplicationProvider(
                            0,
                            COMPLICATION_VALUES[lPosition-1]
                        )
                    if (rPosition>0) setDefaultSystemComplicationProvider(
                        1,
                        COMPLICATION_VALUES[rPosition-1]
                    )

                    if (lPosition>0 || rPosition>0|| cPosition>0)
                        retrieveInitialComplicationsData()
                    log(this@AlienWatchFace, "wear","mAnimationReceiver updateComplications")

                    alienAppShortCut.getCurrentValue()
                    invalidate()
                    // The message payload is "done" followed by the shortcut flag, for example
                    // "donetrue".
                    var data:String="done"
                    data=data+isOnlyShortcut
                    // A new client is built for every reload. Connection and node lookup block, so
                    // they run on a separate thread instead of the main thread. The message goes
                    // to every connected node on the "/saveimg/" path, and the client disconnects
                    // afterwards.
                    val mGoogleApiClient = GoogleApiClient.Builder(this@AlienWatchFace)
                        .addApi(Wearable.API)
                        .build()
                    // Report the result to the connected nodes off the main thread.
                    Thread(Runnable {
                        mGoogleApiClient.blockingConnect()
                        val nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await().nodes
                        for (i in 0 until nodes.size) {
                            Wearable.MessageApi.sendMessage(mGoogleApiClient,nodes.get(i).id, "/saveimg/", data.toByteArray())
                        }
                        mGoogleApiClient.disconnect()
                         }).start()
                    log(this@AlienWatchFace, "wear","mAnimationReceiver received message")
                }

            }
        }

        fun setTimeAndDate() {
            val now = System.currentTimeMillis()
            val date = Date(now)
            val dateFormatter = SimpleDateFormat("dd MMM yyyy")
            dateFormatter.format(date)
            val bm = getSystemService(Context.BATTERY_SERVICE) as BatteryManager

            bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).toString()
        }
    }


    /**
     * Handle updating the time periodically in interactive mode.
     */
    class EngineHandler(reference: Engine) : Handler(Looper.myLooper()!!) {
        /**
         * The handler holds the engine weakly, so a queued message does not keep a destroyed
         * engine alive. The handler is bound to the constructing thread's Looper; myLooper()!!
         * throws if that thread has none.
         */
        private val mWeakReference: WeakReference<Engine> = WeakReference<Engine>(reference)

        /**
         * Redraws, then reschedules only while visible and interactive. The delay aligns to the
         * next multiple of the rate: rate − now % rate. With a rate of 1000 and now ending in 1234
         * that is 766; with INTERACTIVE_UPDATE_RATE_MS = 1 it is always 1 ms.
         */
        override fun handleMessage(msg: Message) {
            val engine = mWeakReference.get()
            if (engine != null) {
                when (msg.what) {
                    MSG_UPDATE_TIME -> {
                        engine.invalidate()

                        if (engine.isVisible && !engine.mAmbient) {
                            val timeMs = System.currentTimeMillis()
                            val delayMs = INTERACTIVE_UPDATE_RATE_MS - timeMs % INTERACTIVE_UPDATE_RATE_MS
                            engine.mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs)
                        }
                    }
                }
            }
        }


    }

    companion object {
        /**
         * Message code used only by mUpdateTimeHandler. updateTimer and onDestroy remove it by
         * this value.
         */
        private const val MSG_UPDATE_TIME = 0

        /**
         * Redraw period in milliseconds for the interactive tick chain.
         */
        private const val INTERACTIVE_UPDATE_RATE_MS = 1L

        /**
         * Complication ids, also iterated in this order for hit-testing and drawing, so with
         * overlapping bounds the lower id wins a tap.
         */
        @JvmField
        val COMPLICATION_IDS = intArrayOf(0, 1, 2)
    }
}
