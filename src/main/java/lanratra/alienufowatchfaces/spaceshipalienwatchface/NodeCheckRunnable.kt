/*
 * Checks synchronously through the helper's GoogleApiClient whether any node is connected and
 * calls success or failed.
 */
package lanratra.alienufowatchfaces.spaceshipalienwatchface

import com.google.android.gms.wearable.Wearable

class NodeCheckRunnable (
    private val helper: AlienConnectionHelper,
    private val callback: AlienConnectionHelper.Callback
) : Runnable {
    override fun run() {
        // await blocks the thread, and mGoogleApiClient must already be assigned.
        val nodesResult = Wearable.NodeApi.getConnectedNodes(helper.mGoogleApiClient).await()
        val nodes = nodesResult.nodes
        if (nodes.isNotEmpty()) {
            callback.success()
        } else {
            callback.failed()
        }
    }
}
