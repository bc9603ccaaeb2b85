/*
 * Receives complication provider details from a ProviderInfoRetriever and writes the reported
 * complication id and provider info to the face's "wear" log.
 */
package lanratra.alienufowatchfaces.spaceshipalienwatchface

import android.support.wearable.complications.ComplicationProviderInfo
import android.support.wearable.complications.ProviderInfoRetriever

internal class ComplicationProviderInfoCallback internal constructor(private val face: AlienWatchFace, private val engine: AlienWatchFace.Engine) : ProviderInfoRetriever.OnProviderInfoReceivedCallback() {

    /**
     * The info may be null; string templates print it as the text null, so these log calls still
     * run.
     */
    override fun onProviderInfoReceived(id: Int, info: ComplicationProviderInfo?) {
        face.log("wear", "onProviderInfoReceived: $info")
        face.log("wear", "updateComplicationViews(): id: $id")
        face.log("wear", "\tinfo: $info")
        // 0 is the left complication id
        if (id != 0 && id != face.mRightComplicationId) {
            return
        }

    }
}
