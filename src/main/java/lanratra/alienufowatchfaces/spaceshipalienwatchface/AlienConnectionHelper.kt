/*
 * Works out which connected Wear nodes have the watch app and reports the result to a listener.
 * The verifyInstallation extension launches two coroutines, one starting a capability query and
 * one a connected-nodes query. Their completion callbacks store results in wearNodesWithApp and
 * allConnectedNodes, then call verifyNodeAndUpdateUI. That method treats a still-null field as
 * pending, so the two queries may complete in either order. A listener must be set through
 * setOnWatchStateListener1 before verification starts, because every path calls it.
 */
package lanratra.alienufowatchfaces.spaceshipalienwatchface

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AlienConnectionHelper(
    val context: Context
) {
    /**
     * Turns a Play Store request result code into user feedback: 0 is silent, 1 shows a toast, and
     * any other code throws. The no-argument Handler binds to the creating thread's Looper, so the
     * helper must be built on a thread that has one.
     */
    val mResultReceiver = object : ResultReceiver(Handler()) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            super.onReceiveResult(resultCode, resultData)
            context.log("common", "onReceiveResult: ${resultCode}")
            when (resultCode) {
                0 -> {
                    // Request succeeded, nothing to report
                }
                1 -> {
                    context.toast(
                        "Play Store Request Failed. Wear device(s) may not support Play " + "Store,  that is, the Wear device may be version 1.0."
                    )
                }
                else -> {
                    throw IllegalStateException("Unexpected result $resultCode")
                }
            }
        }
    }

    lateinit var listener: ButterflyOnWatchState
    /**
     * Null means the capability query has not succeeded yet, which is different from an empty set;
     * verifyNodeAndUpdateUI depends on that difference.
     */
    var wearNodesWithApp: Set<Node>? = null
    /**
     * Null until the connected-nodes query succeeds.
     */
    var allConnectedNodes: List<Node>? = null

    lateinit var mGoogleApiClient: GoogleApiClient

    interface ButterflyOnWatchState {
        fun isWearAppInstalled(isInstalled: Boolean)
        fun isWearConnected()
    }

    /**
     * Combines both stored results. If either is missing, or no node is connected, it only reports
     * the connection state. If no node has the app, it reports not installed. Otherwise it
     * collects connected nodes missing from the app set and reports not installed if there are
     * any. For example, connected {A, B} with app {A} gives [B] and isWearAppInstalled(false). If
     * every connected node has the app, this method makes no listener call.
     */
    fun verifyNodeAndUpdateUI() {
        context.log("app", "verifyNodeAndUpdateUI")
        // Copied to locals so the null checks smart-cast, since both properties are mutable.
        val connectedNodes = allConnectedNodes
        val wearNodesWithApp = wearNodesWithApp
        when {
            wearNodesWithApp == null || connectedNodes == null -> {
                // Waiting on results for both connected nodes and nodes with app
                context.log(
                    "app",
                    "verifyNodeAndUpdateUI: Waiting on Results for both connected " + "nodes and nodes" + " with app")
                listener.isWearConnected()
            }
            connectedNodes.isEmpty() -> {
                context.log("app", "verifyNodeAndUpdateUI: Connected nodes empty")
                listener.isWearConnected()
            }
            wearNodesWithApp.isEmpty() -> {
                // Installed on phone, but not on any wear device.
                context.log("app", "verifyNodeAndUpdateUI: Nodes with app empty")
                listener.isWearAppInstalled(false)
            }
            else -> {
                // Installed on the phone and at least one wear device.
                val nodesWithoutApp: MutableList<Node> = ArrayList()
                for (node in connectedNodes) {
                    if (!wearNodesWithApp.contains(node)) {
                        nodesWithoutApp.add(node)
                    }
                }

                if (!nodesWithoutApp.isEmpty()) {
                    // Wear device(s) without the app found
                    val nodesToInstall = StringBuilder()
                    for (node in nodesWithoutApp) {
                        if (nodesToInstall.isNotEmpty()) {
                            nodesToInstall.append(", ")
                        }
                        nodesToInstall.append(node.displayName)
                    }

                    listener.isWearAppInstalled(false)
                }
            }
        }
    }

    fun setOnWatchStateListener1(listener: ButterflyOnWatchState) {
        this.listener = listener
    }

    /**
     * Requests the nodes having the app capability and all connected nodes in parallel.
     */
    fun CoroutineScope.verifyInstallation() {
        // Each launch only starts a Task, and the listeners run later when it completes; both
        // write shared state before the combined check.
        launch {
            // FILTER_ALL also counts nodes that advertise the capability but are not reachable
            // right now.
            Wearable.getCapabilityClient(context)
                .getCapability(WEAR_APP_CAPABILITY, CapabilityClient.FILTER_ALL)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        context.log("app", "Capability request succeeded.")
                        verifyInstallation(task.result.nodes)
                    } else {
                        // wearNodesWithApp stays null, so the combined check keeps treating this
                        // result as pending.
                        context.log("app", "Capability request failed to return any results.")
                    }
                }
        }

        launch {
            context.log("app", "findAllWearDevices")
            Wearable.getNodeClient(context).connectedNodes
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        context.log("app", "ConnectedNodes request succeeded.")
                        val nodeList = task.result
                        allConnectedNodes = nodeList
                        if (nodeList != null) {
                            for (node in nodeList) {
                                listener.isWearConnected()
                                context.log("app", "onComplete: allConnectedNodes ${node.displayName}")
                            }
                        }
                        verifyNodeAndUpdateUI()
                    } else {
                        context.log("app", "ConnectedNodes request failed to return any results.")
                    }
                }
        }
    }

    /**
     * Stores the capability result and reports right away from whatever connection data exists. A
     * non-empty set means installed. An empty set with a known non-empty connection list, or with
     * no list yet, means not installed. It then runs the combined check.
     */
    private fun verifyInstallation(nodes: Set<Node>) {
        wearNodesWithApp = nodes
        context.log("app", "wearNodesWithApp:" + wearNodesWithApp?.size)
        if (nodes.isNotEmpty()) {
            listener.isWearConnected()
            listener.isWearAppInstalled(true)
        } else if (allConnectedNodes != null) {
            context.log("app", "allConnectedNodes:" + allConnectedNodes?.size)
            if (allConnectedNodes?.isEmpty() == true) {
                listener.isWearConnected()
            } else {
                listener.isWearConnected()
                listener.isWearAppInstalled(false)
            }
        } else {
            listener.isWearAppInstalled(false)
        }
        verifyNodeAndUpdateUI()
    }

    interface Callback {
        fun failed()
        fun success()
    }
}
