/*
 * Stand-in for the wearable support library's complication classes
 * (android.support.wearable.complications), which no registry here serves: only the members that
 * this app calls. The Wear OS host fills ComplicationData and answers ProviderInfoRetriever; here
 * the tests and the start do. The host has no provider chosen for any slot, so each id is answered
 * with no provider info.
 */
package android.support.wearable.complications

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import java.util.concurrent.Executor

class ComplicationData(
    val type: Int,
    val text: CharSequence? = null,
    val tapAction: PendingIntent? = null,
    private val startTimeMillis: Long = 0L,
    private val endTimeMillis: Long = Long.MAX_VALUE
) {
    fun isActive(currentTimeMillis: Long) = currentTimeMillis in startTimeMillis..endTimeMillis

    companion object {
        const val TYPE_NOT_CONFIGURED = 1
        const val TYPE_EMPTY = 2
        const val TYPE_SHORT_TEXT = 3
        const val TYPE_NO_PERMISSION = 9
    }
}

/** The host's screen that asks the user to let the watch face receive complication data. */
class ComplicationHelperActivity : Activity() {
    companion object {
        const val ACTION_PERMISSION_REQUEST_ONLY =
            "android.support.wearable.complications.ACTION_PERMISSION_REQUEST_ONLY"
        const val EXTRA_WATCH_FACE_COMPONENT =
            "android.support.wearable.complications.EXTRA_WATCH_FACE_COMPONENT_NAME"

        @JvmStatic
        fun createPermissionRequestHelperIntent(context: Context, watchFace: ComponentName): Intent =
            Intent(context, ComplicationHelperActivity::class.java)
                .setAction(ACTION_PERMISSION_REQUEST_ONLY)
                .putExtra(EXTRA_WATCH_FACE_COMPONENT, watchFace)
    }
}

/** What the host knows of the provider chosen for one complication slot. */
class ComplicationProviderInfo

class ProviderInfoRetriever(private val context: Context, private val executor: Executor) {

    abstract class OnProviderInfoReceivedCallback {
        abstract fun onProviderInfoReceived(watchFaceComplicationId: Int, info: ComplicationProviderInfo?)
    }

    fun init() {}

    fun release() {}

    /** Answers each id on the executor. */
    fun retrieveProviderInfo(
        callback: OnProviderInfoReceivedCallback,
        watchFaceComponent: ComponentName?,
        vararg watchFaceComplicationIds: Int
    ) {
        executor.execute {
            // Every id is answered with null here, unlike the library, which asks the Wear OS host
            // for the chosen provider.
            for (id in watchFaceComplicationIds) callback.onProviderInfoReceived(id, null)
        }
    }
}
