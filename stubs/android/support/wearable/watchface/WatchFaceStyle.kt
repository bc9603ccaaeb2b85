/* Stand-in for the wearable support library's WatchFaceStyle (see WatchFaceService.kt). */
package android.support.wearable.watchface

import android.app.Service

/**
 * Carries only the tap-events flag, which defaults to false; the builder ignores its service,
 * unlike the library's, which takes the watch face component from it.
 */
class WatchFaceStyle private constructor(val acceptsTapEvents: Boolean) {

    class Builder(@Suppress("UNUSED_PARAMETER") service: Service) {
        private var acceptsTapEvents = false

        fun setAcceptsTapEvents(acceptsTapEvents: Boolean): Builder {
            this.acceptsTapEvents = acceptsTapEvents
            return this
        }

        fun build() = WatchFaceStyle(acceptsTapEvents)
    }
}
