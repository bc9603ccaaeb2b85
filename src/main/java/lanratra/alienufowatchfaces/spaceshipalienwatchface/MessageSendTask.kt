package lanratra.alienufowatchfaces.spaceshipalienwatchface

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.wearable.Wearable

/**
 * Sends message to the first connected node; it blocks, so run it off the main thread.
 */
internal class MessageSendTask(private val googleClient: GoogleApiClient, private val message: String) :
        Runnable {

    override fun run() {
        googleClient.blockingConnect()
        // The connected-node lookup blocks on await, so the client must be connected first.
        val nodes = Wearable.NodeApi.getConnectedNodes(googleClient).await().nodes

        // With no connected node nothing is sent, but the client is still disconnected.
        if (nodes.isNotEmpty()) {
            // Only the first node receives the message; the result is awaited but its status is
            // not checked.
            Wearable.MessageApi.sendMessage(googleClient,
                    nodes[0].id, "/message_path",
                    message.toByteArray(Charsets.UTF_8))
                    .await()
        }

        googleClient.disconnect()
    }
}
