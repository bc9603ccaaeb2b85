/*
 * On each broadcast, resets the engine's calendar to the system default time zone, then
 * invalidates the engine so the next draw uses it.
 */
package lanratra.alienufowatchfaces.spaceshipalienwatchface

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import java.util.TimeZone

internal class TimeZoneChangeReceiver(private val engine: AlienWatchFace.Engine) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        engine.mCalendar.timeZone = TimeZone.getDefault()
        engine.invalidate()
    }
}
