package lanratra.alienufowatchfaces.spaceshipalienwatchface

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.wearable.MessageApi
import com.google.android.gms.wearable.NodeApi
import com.google.android.gms.wearable.Wearable

import java.util.Objects

import kotlin.jvm.internal.Ref
import kotlin.text.Charsets

/**
 * Sends the string held in message.element to the first connected node; it blocks, so run it off
 * the main thread.
 */
internal class MessageSendTask(private val googleClient: GoogleApiClient, private val message: Ref.ObjectRef<*>) :
        Runnable {

    override fun run() {
        googleClient.blockingConnect()
        // The connected-node lookup blocks on await, so the client must be connected first.
        val nodes = (Wearable.NodeApi.getConnectedNodes(googleClient).await() as NodeApi.GetConnectedNodesResult).nodes

        // With no connected node nothing is sent, but the client is still disconnected.
        if (nodes.isNotEmpty()) {
            // Only the first node receives the message; the result status is checked for null but
            // not for success.
            Objects.requireNonNull((Wearable.MessageApi.sendMessage(googleClient,
                    nodes[0].id, "/message_path",
                    (message.element as String).toByteArray(Charsets.UTF_8))
                    .await() as MessageApi.SendMessageResult).status)
        }

        googleClient.disconnect()
    }
}
