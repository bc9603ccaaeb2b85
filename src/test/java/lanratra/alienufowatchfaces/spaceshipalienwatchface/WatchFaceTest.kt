/*
 * Drives AlienWatchFace through FaceOnScreen on a 454 px round bitmap and checks pixels, engine
 * state and started activities for both layouts, ambient mode, complications, shortcuts, a
 * settings reload, the loading animation and a time-zone change. Each case writes its settings to
 * prefs(), and any saved images with solidPng, before start(), then calls frame() to let the main
 * looper draw. Pixels match through close, within 12 per channel, and hands are sampled along
 * their angle. Every started face goes into faces, so endFaces destroys each engine and restores
 * the default zone after the test.
 */
package lanratra.alienufowatchfaces.spaceshipalienwatchface

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Rect
import android.support.wearable.complications.ComplicationData
import android.support.wearable.complications.ComplicationHelperActivity
import android.support.wearable.watchface.WatchFaceService
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.abs
import lanratra.alienufowatchfaces.spaceshipalienwatchface.shortcut.AlienAppShortCut
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMovie::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WatchFaceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Taken before any case runs, since afternoon and timeZoneChangeMovesTheCalendar change the
     * JVM's default zone.
     */
    private val defaultZone = TimeZone.getDefault()
    private val faces = ArrayList<FaceOnScreen>()

    /** Starts a face as the host does; the host ends it after the test. */
    private fun start() = FaceOnScreen.start().also { faces.add(it) }

    @After
    fun endFaces() {
        faces.forEach { it.engine.onDestroy() }
        TimeZone.setDefault(defaultZone)
    }

    /**
     * SimpleDateFormat formats in the JVM's default zone, so the result matches the face only
     * while the engine's calendar shows that zone.
     */
    private fun format(pattern: String, calendar: Calendar) = SimpleDateFormat(pattern).format(calendar.time)

    /**
     * 30 degrees per hour on the 12-hour clock plus half a degree per minute: 3:30 gives 90 + 15 =
     * 105.
     */
    private fun hourAngle(c: Calendar) = c[Calendar.HOUR] * 30 + c[Calendar.MINUTE] / 2.0
    private fun minuteAngle(c: Calendar) = c[Calendar.MINUTE] * 6.0
    /**
     * Milliseconds count, so a sweeping hand is matched: 15.5 s gives 93 degrees.
     */
    private fun secondAngle(c: Calendar) = (c[Calendar.SECOND] + c[Calendar.MILLISECOND] / 1000.0) * 6

    /** The hand's colour lies along its angle, unless a hand drawn over it points the same way. */
    private fun assertHand(face: FaceOnScreen, degrees: Double, radius: Int, color: Int, vararg over: Pair<Double, Int>) {
        val pixel = face.screen.along(degrees, radius)
        // Smallest angle between d and the hand, 0 to 180; the +540 keeps Kotlin's remainder,
        // which follows the dividend's sign, positive. For d = 10 and degrees = 350: -340 % 360 =
        // -340, +540 = 200, % 360 = 200, -180 = 20.
        val gap = { d: Double -> abs(((d - degrees) % 360 + 540) % 360 - 180) }
        // Passes if the sampled pixel is the hand's colour, or if a hand within 6 degrees, drawn
        // over it, gives the colour instead.
        assertTrue(close(pixel, color) || over.any { (d, c) -> gap(d) < 6 && close(pixel, c) })
    }

    /** Sets the default zone so that local time is past noon, where 12 and 24 hour times differ. */
    private fun afternoon() {
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC"))[Calendar.HOUR_OF_DAY]
        // Offset that brings the local hour to 15: at 20 UTC, (15 - 20 + 24) % 24 = 19, past 14,
        // so GMT-5; at 2 UTC, 13 gives GMT+13. Offsets stay between -9 and +14.
        val offset = (15 - utcHour + 24) % 24
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%+d".format(if (offset > 14) offset - 24 else offset)))
    }

    private fun bgChange(extras: Intent.() -> Unit = {}) {
        // The reload goes by LocalBroadcastManager under the package name plus .BG_CHANGE; extras
        // adds flags such as LOADING.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(app.packageName + ".BG_CHANGE").apply(extras))
    }

    @Test
    fun digitalFaceDrawsTheDefaultLayout() {
        val face = start()
        face.frame()
        // A default start is expected to show the plain background at (227, 120), a 24-hour HH:mm
        // bottom line, teal text in two bands below y 270 and no teal above.
        assertTrue(close(face.pixel(227, 120), BG))
        assertEquals(format("HH:mm", face.engine.mCalendar), face.engine.dynamicLayout_bottom.text.toString())
        assertTrue(face.screen.count(TEAL, Rect(100, 282, 354, 355)) > 300)
        assertTrue(face.screen.count(TEAL, Rect(100, 365, 354, 395)) > 30)
        assertEquals(0, face.screen.count(TEAL, Rect(0, 0, 454, 270)))
    }

    @Test
    fun digitalFaceDrawsSavedFilesAndSettingsAfterARestart() {
        // Local afternoon makes hh differ from HH, so the 12-hour setting shows in the text.
        afternoon()
        val font = File(app.filesDir, "digital data/alien_myttf.ttf")
        font.parentFile!!.mkdirs()
        // The bundled font is copied into the files folder so that the path saved under key 1
        // names a real file.
        app.assets.open("alien_myttf.ttf").use { input -> font.outputStream().use { input.copyTo(it) } }
        // size 2 with keys 0 and 1 names the saved background and font; this jsonString, with
        // colour #FF3030 and is_bottom false, is expected to draw the time in red in two
        // side-by-side boxes.
        prefs().edit().putInt("size", 2).putString("0", solidPng("digital data/bg.png", SAVED_BG, 1024, 1024))
            .putString("1", font.path).putBoolean("is24Hour", false)
            .putString("jsonString", """{"time":"100","date":"30","x1":"200","y1":"300","x2":"600","y2":"300","x3":"378","y3":"834","com_y1":"400","color":"#FF3030","is_bottom":"false"}""")
            .commit()
        val face = start()
        face.frame()
        assertTrue(close(face.pixel(5, 5), SAVED_BG))
        assertEquals(format("hh", face.engine.mCalendar), face.engine.dynamicLayout_hour.text.toString())
        assertEquals(format("mm", face.engine.mCalendar), face.engine.dynamicLayout_min.text.toString())
        val red = Color.rgb(255, 48, 48)
        assertTrue(face.screen.count(red, Rect(60, 133, 200, 185)) > 100)
        assertTrue(face.screen.count(red, Rect(240, 133, 400, 185)) > 100)
    }

    @Test
    fun analogHandsPointAtTheTimeDrawn() {
        prefs().edit().putBoolean("watch_type_digital", false).commit()
        val face = start()
        face.frame()
        val c = face.engine.mCalendar
        // The second hand is drawn over the others, so it is checked alone; the minute hand may be
        // hidden by it, the hour hand by either.
        assertHand(face, secondAngle(c), 185, SECOND)
        assertHand(face, minuteAngle(c), 150, MINUTE, secondAngle(c) to SECOND)
        assertHand(face, hourAngle(c), 60, HOUR, secondAngle(c) to SECOND, minuteAngle(c) to MINUTE)
    }

    @Test
    fun analogUsesSavedFilesOnlyWhenAllFourAreThere() {
        val paths = listOf(
            solidPng("analog data/bg.png", SAVED_BG, 1024, 1024), solidPng("analog data/hour.png", Color.BLUE, 40, 400),
            solidPng("analog data/minute.png", Color.CYAN, 28, 470), solidPng("analog data/second.png", Color.WHITE, 12, 560)
        )
        // All four saved images, under keys 0 to 3 with size 4, are expected to replace the
        // bundled background and hands.
        val editor = prefs().edit().putBoolean("watch_type_digital", false).putInt("size", 4)
        paths.forEachIndexed { i, path -> editor.putString("$i", path) }
        editor.commit()
        val face = start()
        face.frame()
        val c = face.engine.mCalendar
        assertTrue(close(face.pixel(5, 5), SAVED_BG))
        assertHand(face, minuteAngle(c), 150, Color.CYAN, secondAngle(c) to Color.WHITE)
        assertHand(face, hourAngle(c), 60, Color.BLUE, secondAngle(c) to Color.WHITE, minuteAngle(c) to Color.CYAN)

        // With size 3 the same files must be ignored and the bundled background and hands drawn.
        prefs().edit().putInt("size", 3).commit()
        val bundled = start()
        bundled.frame()
        assertFalse(close(bundled.pixel(5, 5), SAVED_BG))
        assertHand(bundled, minuteAngle(bundled.engine.mCalendar), 150, MINUTE, secondAngle(bundled.engine.mCalendar) to SECOND)
    }

    @Test
    fun ambientShowsTheCentredTimeAndStopsTheTicks() {
        val face = start()
        face.engine.onAmbientModeChanged(true)
        // Entering ambient is expected to remove message 0 from the update handler, stopping the
        // interactive ticks; onTimeTick then asks for the ambient frame.
        assertFalse(face.engine.mUpdateTimeHandler.hasMessages(0))
        face.engine.onTimeTick()
        face.frame()
        // Ambient is expected to show a dark top, the time in light blue across the middle band
        // and no teal anywhere.
        assertTrue(close(face.pixel(227, 60), AMBIENT_DIGITAL))
        assertTrue(face.screen.count(Color.parseColor("#92b6ff"), Rect(40, 180, 414, 280)) > 300)
        assertEquals(0, face.screen.count(TEAL))
        face.engine.onAmbientModeChanged(false)
        assertTrue(face.engine.mUpdateTimeHandler.hasMessages(0))
    }

    @Test
    fun analogAmbientShowsOnlyTheAmbientHands() {
        // Analog with shortcuts and complications on, and complication data given before ambient,
        // so the ambient frame can show that all of them are hidden.
        prefs().edit().putBoolean("watch_type_digital", false).putBoolean("toggle_button_status", true)
            .putBoolean("toggle_button_complication_status", true).putInt("l_position", 1).putInt("r_position", 2).commit()
        val face = start()
        face.engine.onComplicationDataUpdate(0, ComplicationData(ComplicationData.TYPE_SHORT_TEXT, "42"))
        face.engine.onAmbientModeChanged(true)
        face.engine.onTimeTick()
        face.frame()
        val c = face.engine.mCalendar
        assertHand(face, minuteAngle(c), 110, Color.rgb(150, 150, 150))
        assertHand(face, hourAngle(c), 60, Color.rgb(210, 210, 210), minuteAngle(c) to Color.rgb(150, 150, 150))
        // More than 100,000 of the 206,116 pixels must be the dim grey.
        assertTrue(face.screen.count(Color.rgb(40, 40, 48)) > 100_000)
        for (absent in listOf(SECOND, COMPLICATION_FRAME, Color.WHITE, Color.parseColor("#4deb4d"))) {
            assertEquals(0, face.screen.count(absent))
        }
    }

    @Test
    fun complicationsGetProvidersDrawTheirDataAndTakeTaps() {
        prefs().edit().putBoolean("toggle_button_complication_status", true).commit()
        val face = start()
        val engine = face.engine
        // The expected default provider for each complication id 0 to 2, with all three ids
        // active.
        assertEquals(listOf(2, 13, 16), (0..2).map { engine.defaultSystemProviders[it] })
        assertEquals(listOf(0, 1, 2), engine.activeComplicationIds.toList())
        val deadline = System.currentTimeMillis() + 5000
        // Updates are awaited by polling the wear log tag every 10 ms for up to 5 s, until each id
        // has logged its update.
        val answered = { ShadowLog.getLogsForTag("wear").map { it.msg }.containsAll((0..2).map { "updateComplicationViews(): id: $it" }) }
        while (!answered() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertTrue(answered())

        val left = engine.mComplicationDrawableSparseArray!![0].bounds
        // Teal in the left slot before and after short text 42 arrives; at least 20 more pixels
        // are expected once it is drawn.
        val before = face.frame().count(TEAL, left)
        val tap = PendingIntent.getActivity(app, 0, Intent("complication.tapped"), PendingIntent.FLAG_IMMUTABLE)
        engine.onComplicationDataUpdate(0, ComplicationData(ComplicationData.TYPE_SHORT_TEXT, "42", tap))
        assertTrue(face.frame().count(TEAL, left) > before + 20)
        // A tap at the slot's centre must start the activity of the data's tap PendingIntent.
        engine.onTapCommand(WatchFaceService.TAP_TYPE_TAP, left.centerX(), left.centerY())
        assertEquals("complication.tapped", shadowOf(app).nextStartedActivity.action)

        val right = engine.mComplicationDrawableSparseArray!![1].bounds
        // With no-permission data the same tap is expected to open ComplicationHelperActivity
        // instead.
        engine.onComplicationDataUpdate(1, ComplicationData(ComplicationData.TYPE_NO_PERMISSION))
        engine.onTapCommand(WatchFaceService.TAP_TYPE_TAP, right.centerX(), right.centerY())
        assertEquals(ComplicationHelperActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun complicationSlotsFollowTheLayoutAndHiddenSlotsTakeNoTap() {
        prefs().edit().putBoolean("toggle_button_complication_status", true).commit()
        val oneLine = start().engine.mComplicationDrawableSparseArray!!
        // In the default digital layout both slots are 90 px wide, from x 45 and 328, and share a
        // top edge.
        assertEquals(listOf(45, 135), oneLine[0].bounds.let { listOf(it.left, it.right) })
        assertEquals(listOf(328, 418), oneLine[1].bounds.let { listOf(it.left, it.right) })
        assertEquals(oneLine[0].bounds.top, oneLine[1].bounds.top)

        // The is_bottom false layout is expected to empty the left slot and make the right 100 px
        // wide.
        prefs().edit().putString("jsonString", """{"time":"100","date":"30","x1":"200","y1":"300","x2":"600","y2":"300","x3":"378","y3":"834","com_y1":"400","color":"#FF3030","is_bottom":"false"}""").commit()
        val split = start().engine.mComplicationDrawableSparseArray!!
        assertTrue(split[0].bounds.isEmpty)
        assertEquals(100, split[1].bounds.width())

        // Analog with r_position 0: the right slot's bounds are empty, and even with tap data a
        // tap on rectRight must start nothing.
        prefs().edit().putBoolean("watch_type_digital", false).putInt("l_position", 1).putInt("r_position", 0).commit()
        val analog = start().engine
        val slots = analog.mComplicationDrawableSparseArray!!
        assertEquals(90, slots[0].bounds.width())
        assertTrue(slots[0].bounds.bottom < 454)
        assertTrue(slots[1].bounds.isEmpty)
        val tap = PendingIntent.getActivity(app, 0, Intent("complication.tapped"), PendingIntent.FLAG_IMMUTABLE)
        analog.onComplicationDataUpdate(1, ComplicationData(ComplicationData.TYPE_SHORT_TEXT, "7", tap))
        analog.onTapCommand(WatchFaceService.TAP_TYPE_TAP, analog.rectRight!!.centerX(), analog.rectRight!!.centerY())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun shortcutsShowTheirLabelsAndLaunchTheirApps() {
        prefs().edit().putBoolean("toggle_button_status", true).putInt("tl_position", 1).putInt("tr_position", 2).commit()
        val face = start()
        face.frame()
        // With shortcuts on, (227, 120) is no longer bare background, and white labels show in the
        // two chosen top corners but not the bottom-left.
        assertFalse(close(face.pixel(227, 120), BG))
        assertTrue(face.screen.count(Color.WHITE, Rect(40, 40, 130, 130)) > 20)
        assertTrue(face.screen.count(Color.WHITE, Rect(324, 40, 414, 130)) > 20)
        assertEquals(0, face.screen.count(Color.WHITE, Rect(40, 324, 130, 414)))

        // Robolectric now refuses activities that do not resolve, so only shortcut 1, registered
        // below, can start.
        shadowOf(app).checkActivities(true)
        val alarm = AlienAppShortCut.SHORTCUT_APPS.getValue(1).let { ComponentName(it.first, it.second) }
        shadowOf(app.packageManager).addActivityIfNotPresent(alarm)
        shadowOf(app.packageManager).addIntentFilterForActivity(alarm, IntentFilter(Intent.ACTION_MAIN))
        // The centre hits no shortcut and (84, 84) starts shortcut 1; (370, 84) is shortcut 2,
        // which has no activity, so the toast is expected once frame runs the posted work.
        face.engine.onTapCommand(WatchFaceService.TAP_TYPE_TAP, 227, 227)
        assertNull(shadowOf(app).nextStartedActivity)
        face.engine.onTapCommand(WatchFaceService.TAP_TYPE_TAP, 84, 84)
        assertEquals(alarm, shadowOf(app).nextStartedActivity.component)
        face.engine.onTapCommand(WatchFaceService.TAP_TYPE_TAP, 370, 84)
        face.frame()
        assertEquals("app not installed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shortcutCornersAndTouchAreasFollowTheLayout() {
        val shortcuts = AlienAppShortCut(app)
        shortcuts.initializeShortCut(true, 454 / 1024f, 454, 454)
        with(shortcuts) {
            // shownCorners is expected to give all four corners for (false, false), the top two
            // for (true, true) and the left two for (true, false).
            assertEquals(listOf(mShortcutTLeft, mShortcutTRight, mShortcutBLeft, mShortcutBRight), shownCorners(false, false))
            assertEquals(listOf(mShortcutTLeft, mShortcutTRight), shownCorners(true, true))
            assertEquals(listOf(mShortcutTLeft, mShortcutBLeft), shownCorners(true, false))
            assertTrue(mShortcutTLeft.isInTouchArea(84, 84) && !mShortcutTLeft.isInTouchArea(120, 120))
            assertTrue(mShortcutTRight.isInTouchArea(370, 84) && mShortcutBLeft.isInTouchArea(86, 368) && mShortcutBRight.isInTouchArea(368, 368))
        }
        // A tap on the bottom-left point starts nothing with flags (true, true), where
        // shownCorners leaves that corner out, and launches shortcut 3 once it is shown.
        shortcuts.handleTap(86, 368, true, true)
        assertNull(shadowOf(app).nextStartedActivity)
        shortcuts.handleTap(86, 368, false, true)
        assertEquals(AlienAppShortCut.SHORTCUT_APPS.getValue(3).second, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun settingsReloadRedrawsAndReportsToEachNode() {
        PlayServicesStandIn(listOf(PlayServicesStandIn.node("a"), PlayServicesStandIn.node("b"))).use { playServices ->
            val face = start()
            prefs().edit().putBoolean("watch_type_digital", false).putBoolean("is24Hour", false).putBoolean("only_shortcut", true).commit()
            // The BG_CHANGE broadcast must reload the committed settings: 12-hour, analog hands,
            // and one message per node.
            bgChange()
            face.frame()
            assertFalse(face.service.is24Hour)
            assertHand(face, minuteAngle(face.engine.mCalendar), 150, MINUTE, secondAngle(face.engine.mCalendar) to SECOND)
            val deadline = System.currentTimeMillis() + 5000
            // The reports may arrive later, so sent is polled every 10 ms for up to 5 s before
            // both are compared in node order.
            while (playServices.sent.size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(10)
            assertEquals(listOf("a /saveimg/ donetrue", "b /saveimg/ donetrue"), playServices.sent.map { "${it.nodeId} ${it.path} ${it.text}" })
        }
    }

    @Test
    fun loadingAnimationPlaysOverTheFaceUntilStopped() {
        val face = start()
        // LOADING starts the animation; each 200 ms step is expected to show the next colour at
        // the centre while the corner stays black.
        bgChange { putExtra("LOADING", true) }
        val frames = listOf(Color.rgb(0, 200, 120), Color.rgb(0, 120, 220), Color.rgb(220, 200, 0))
        for (color in frames) {
            face.frame(200)
            assertTrue(close(face.pixel(227, 227), color))
            assertTrue(close(face.pixel(2, 2), Color.BLACK))
        }
        // STOPLOADING must end it and bring back the face's background.
        bgChange { putExtra("LOADING", true); putExtra("STOPLOADING", true) }
        face.frame()
        assertTrue(close(face.pixel(227, 227), BG))
    }

    @Test
    fun timeZoneChangeMovesTheCalendar() {
        val face = start()
        // A zone sure to differ from the default, so that the change can be seen.
        val zone = TimeZone.getTimeZone(if (defaultZone.id == "Asia/Kolkata") "America/Denver" else "Asia/Kolkata")
        TimeZone.setDefault(zone)
        // The system broadcast goes through the app context, not LocalBroadcastManager.
        app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED))
        face.frame()
        assertEquals(zone.id, face.engine.mCalendar.timeZone.id)
    }

    private companion object {
        val BG = Color.rgb(18, 28, 84)
        val SAVED_BG = Color.rgb(120, 0, 120)
        val TEAL = Color.parseColor("#05F1C9")
        val HOUR = Color.rgb(255, 140, 0)
        val MINUTE = Color.rgb(255, 221, 0)
        val SECOND = Color.rgb(230, 30, 30)
        val AMBIENT_DIGITAL = Color.rgb(30, 30, 30)
        val COMPLICATION_FRAME = Color.rgb(80, 30, 100)
    }
}
