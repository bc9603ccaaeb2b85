package lanratra.alienufowatchfaces.spaceshipalienwatchface.shortcut

import lanratra.alienufowatchfaces.spaceshipalienwatchface.R
import lanratra.alienufowatchfaces.spaceshipalienwatchface.toast

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.text.TextPaint

import java.util.HashMap

class AlienAppShortCut(context: Context) {

    var context: Context
    var mShortcutTLeft: AlienCheckInteractiveArea
    var mShortcutTRight: AlienCheckInteractiveArea
    var mShortcutBLeft: AlienCheckInteractiveArea
    var mShortcutBRight: AlienCheckInteractiveArea
    var mIsRound: Boolean = false
    var mInteractiveAreas: HashMap<String, AlienCheckInteractiveArea> = HashMap<String, AlienCheckInteractiveArea>()
    var mScale: Float = 0.0f
    var mType: Int = 0
    var sharedPreferences: SharedPreferences

    var topLeft = 1
    var topRight = 2
    var bottomLeft = 3
    var bottomRight = 4

    init {
        this.context = context
        // sharedPreferences must be assigned before getCurrentValue runs, because that method
        // reads from it.
        this.sharedPreferences = this.context.getSharedPreferences(this.context.resources.getString(R.string.app_name), 0)
        getCurrentValue()
        this.mShortcutTLeft = AlienCheckInteractiveArea(this.context, "SHORTCUT_TLEFT")
        this.mShortcutTRight = AlienCheckInteractiveArea(this.context, "SHORTCUT_TRIGHT")
        this.mShortcutBLeft = AlienCheckInteractiveArea(this.context, "SHORTCUT_BLEFT")
        this.mShortcutBRight = AlienCheckInteractiveArea(this.context, "SHORTCUT_BRIGHT")
        // Areas are keyed by mKeyValue, so adding an area with an existing key replaces the
        // earlier one.
        addShortcutInteractiveArea(this.mShortcutBLeft)
        addShortcutInteractiveArea(this.mShortcutBRight)
        addShortcutInteractiveArea(this.mShortcutTRight)
        addShortcutInteractiveArea(this.mShortcutTLeft)
    }


    fun addShortcutInteractiveArea(area: AlienCheckInteractiveArea) {
        this.mInteractiveAreas.put(area.mKeyValue, area)
    }

    /**
     * Launches the named activity directly. Any exception, not only a missing activity, ends in
     * the "app not installed" toast, since started is set only after startActivity returns.
     */
    fun executeShortcut(packageName: String, className: String) {
        var started = false
        val intent = Intent()
        intent.setAction(Intent.ACTION_MAIN)
        intent.setComponent(ComponentName(packageName, className))
        // startActivity needs a new task when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
            started = true
        } catch (e: ActivityNotFoundException) {
        } catch (e2: NullPointerException) {
        } catch (e3: Exception) {
        }
        if (!started) {
          toast(context, "app not installed")
        }
    }

    /**
     * The defaults 1 to 4 apply only when no position has been stored yet, giving each corner its
     * own slot.
     */
    fun getCurrentValue() {
        topLeft = this.sharedPreferences.getInt("tl_position", 1)
        topRight = this.sharedPreferences.getInt("tr_position", 2)
        bottomLeft = this.sharedPreferences.getInt("bl_position", 3)
        bottomRight = this.sharedPreferences.getInt("br_position", 4)
    }

    /**
     * Maps shortcut ids 1 to 10 to labels, with the leading spaces kept in the returned text. Any
     * other id returns an empty string.
     */
    fun getShortCutType(type:Int):String{
        var value = ""
    when(type){
        1 -> {
            value = "     ALARM"
        }
        2 -> {
            value = "   CALENDAR"
        }
        3 -> {
            value = " FIND.PHONE"
        }
        4 -> {
            value = "     FLASH"
        }
        5 -> {
            value = "     G.MAPS"
        }
        6 ->{
            value = "     G.PLAY"
        }
        7 ->{
            value = "   SETTINGS"
        }
        8 ->{
            value = "STOPWATCH"
        }
        9 ->{
            value = "     TIMER"
        }
        10 ->{
            value = " TRANSLATE"
        }
        else -> {}
    }
    return value
    }

    /**
     * Places the four touch areas where drawShortcuts draws the labels on a screen of this size:
     * on the label arcs, at 45 degrees into each corner.
     */
    fun initializeShortCut(isRound: Boolean, scale: Float, width: Int, height: Int) {
        mIsRound = isRound
        mScale = scale
        val centerX = width / 2f
        val centerY = height / 2f
        val outerRadius = arcRadius(width.toFloat(), 32f)
        val innerRadius = arcRadius(width.toFloat(), 18f)
        place(mShortcutTLeft, centerX, centerY, outerRadius, -135.0)
        place(mShortcutTRight, centerX, centerY, outerRadius, -45.0)
        place(mShortcutBRight, centerX, centerY, innerRadius, 45.0)
        place(mShortcutBLeft, centerX, centerY, innerRadius, 135.0)
    }

    /** The radius of a label arc lying padding / 600 of the width in from the edge. */
    private fun arcRadius(width: Float, padding: Float) = width / 2 - padding * width / 600f

    private fun place(area: AlienCheckInteractiveArea, centerX: Float, centerY: Float, radius: Float, degrees: Double) {
        val angle = Math.toRadians(degrees)
        area.setTouchAreaPositions(centerX + radius * Math.cos(angle).toFloat(), centerY + radius * Math.sin(angle).toFloat(), mScale)
    }

    /**
     * The corners that show a shortcut: all four on the analog face; the digital faces leave out
     * the corners that their time uses (bottom-right, and bottom-left for the one-line time or
     * top-right for the split one).
     */
    fun shownCorners(isDigital: Boolean, isBottom: Boolean): List<AlienCheckInteractiveArea> = when {
        !isDigital -> listOf(mShortcutTLeft, mShortcutTRight, mShortcutBLeft, mShortcutBRight)
        isBottom -> listOf(mShortcutTLeft, mShortcutTRight)
        else -> listOf(mShortcutTLeft, mShortcutBLeft)
    }

    private fun shortcutOf(area: AlienCheckInteractiveArea) = when (area) {
        mShortcutTLeft -> topLeft
        mShortcutTRight -> topRight
        mShortcutBLeft -> bottomLeft
        else -> bottomRight
    }

    /**
     * Draws the shown corners' labels along short arcs, as the preview (AlienWatchView) does: the
     * top labels on an arc 32 / 600 of the width in from the edge, the bottom ones on an arc 18 /
     * 600 in, each turned into its corner.
     */
    fun drawShortcuts(canvas: Canvas, paint: TextPaint, isBottom: Boolean, isDigital: Boolean, width: Float, centerX: Float, centerY: Float) {
        fun arc(padding: Float, startAngle: Float, sweepAngle: Float): Path {
            val radius = arcRadius(width, padding)
            return Path().apply { addArc(RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius), startAngle, sweepAngle) }
        }
        val topArc = arc(32f, -20f, 40f)
        val bottomArc = arc(18f, 200f, -40f)
        for (area in shownCorners(isDigital, isBottom)) {
            val (arc, degrees) = when (area) {
                mShortcutTLeft -> topArc to -135f
                mShortcutTRight -> topArc to -45f
                mShortcutBLeft -> bottomArc to -45f
                else -> bottomArc to -135f
            }
            canvas.save()
            canvas.rotate(degrees, centerX, centerY)
            canvas.drawTextOnPath(getShortCutType(shortcutOf(area)), arc, 0f, 0f, paint)
            canvas.restore()
        }
    }

    /** Starts the app of the shown corner whose touch area holds (x, y); elsewhere nothing. */
    fun handleTap(x: Int, y: Int, isDigital: Boolean, isBottom: Boolean) {
        val area = shownCorners(isDigital, isBottom).firstOrNull { it.isInTouchArea(x, y) } ?: return
        val app = SHORTCUT_APPS[shortcutOf(area)] ?: return
        executeShortcut(app.first, app.second)
    }

    companion object {
        /** The Wear OS app (package, activity) that each shortcut id of getShortCutType opens. */
        val SHORTCUT_APPS = mapOf(
            1 to ("com.google.android.deskclock" to "com.google.android.deskclock.alarm.AlarmActivity"),
            2 to ("com.google.android.wearable.app" to "com.google.android.clockwork.home.calendar.AgendaActivity"),
            3 to ("com.google.android.wearable.app" to "com.google.android.clockwork.home.findphone.FindPhoneActivity"),
            4 to ("com.google.android.wearable.app" to "com.google.android.clockwork.flashlight.FlashlightActivity"),
            5 to ("com.google.android.apps.maps" to "com.google.android.apps.gmmwearable.MainActivity"),
            6 to ("com.android.vending" to "com.google.android.finsky.wear.WearMainActivity"),
            7 to ("com.google.android.apps.wearable.settings" to "com.google.android.clockwork.settings.SettingsActivity"),
            8 to ("com.google.android.deskclock" to "com.google.android.deskclock.stopwatch.StopwatchActivity"),
            9 to ("com.google.android.deskclock" to "com.google.android.deskclock.timer.TimerActivity"),
            10 to ("com.google.android.apps.translate" to "com.google.android.apps.translate.wear.TranslateActivity")
        )
    }
}
