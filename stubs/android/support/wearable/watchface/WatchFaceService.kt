/*
 * Stand-in for the Wear OS watch face host's client library (the wearable support library's
 * android.support.wearable.watchface), which no registry here serves: only the members that this
 * app calls. The host binds the service, creates the engine and calls its on… methods; here the
 * start (WatchFaceHost) and the tests do that part.
 */
package android.support.wearable.watchface

import android.os.Bundle
import android.service.wallpaper.WallpaperService
import android.support.wearable.complications.ComplicationData
import android.util.SparseIntArray

abstract class WatchFaceService : WallpaperService() {

    open inner class Engine : WallpaperService.Engine() {
        private var visible = false
        var style: WatchFaceStyle? = null
            private set
        /** The system provider that each complication id shows until the user picks one. */
        val defaultSystemProviders = SparseIntArray()
        var activeComplicationIds = IntArray(0)
            private set

        override fun isVisible(): Boolean = visible

        override fun onVisibilityChanged(visible: Boolean) {
            this.visible = visible
            super.onVisibilityChanged(visible)
        }

        open fun onPropertiesChanged(properties: Bundle) {}

        open fun onTimeTick() {}

        open fun onAmbientModeChanged(inAmbientMode: Boolean) {}

        open fun onInterruptionFilterChanged() {}

        open fun onTapCommand(tapType: Int, x: Int, y: Int) {}

        open fun onComplicationDataUpdate(watchFaceComplicationId: Int, data: ComplicationData?) {}

        fun setWatchFaceStyle(watchFaceStyle: WatchFaceStyle) {
            style = watchFaceStyle
        }

        fun setDefaultSystemComplicationProvider(watchFaceComplicationId: Int, systemProvider: Int) {
            defaultSystemProviders.put(watchFaceComplicationId, systemProvider)
        }

        /**
         * Only stored here; the real call also passes these ids to the host, which sends
         * complication data only for active ids.
         */
        fun setActiveComplications(vararg watchFaceComplicationIds: Int) {
            activeComplicationIds = watchFaceComplicationIds
        }
    }

    companion object {
        const val PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient"
        const val PROPERTY_BURN_IN_PROTECTION = "burn_in_protection"
        const val TAP_TYPE_TAP = 2
    }
}
