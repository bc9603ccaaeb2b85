/*
 * Stand-in for Google Play services, the device's data-layer service, which is not on these
 * machines. It stands at the edge of the served client library (play-services-wearable, used as it
 * is): Mockito answers the static Wearable.get…Client calls and builds the GoogleApiClient, and both
 * answer from this run's own input: the connected nodes, the nodes that advertise a capability, and
 * the bytes of each asset by its digest. What the app sends through MessageApi is kept in `sent`.
 * Static and construction mocks act only on the thread that made them: create this where the app
 * calls Wearable.get…Client or GoogleApiClient.Builder.
 */
package lanratra.alienufowatchfaces.spaceshipalienwatchface

import android.os.Looper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Result
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.BasePendingResult
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.CapabilityInfo
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.MessageApi
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.NodeApi
import com.google.android.gms.wearable.NodeClient
import com.google.android.gms.wearable.Wearable
import java.io.ByteArrayInputStream
import java.util.Collections
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyInt
import org.mockito.ArgumentMatchers.anyString
import org.mockito.Mockito.doAnswer
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockConstruction
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.withSettings
import org.mockito.Mockito.RETURNS_DEFAULTS

/**
 * Each instance replaces Wearable and GoogleApiClient.Builder on the thread that makes it, until
 * close; use it with `use` so both are put back even when a test fails.
 */
class PlayServicesStandIn(
    private val nodes: List<Node>,
    /** The nodes that advertise WEAR_APP_CAPABILITY; null makes the capability request fail. */
    private val capableNodes: Set<Node>? = nodes.toSet(),
    /** The bytes of each asset, by its digest. */
    private val assets: Map<String, ByteArray> = emptyMap()
) : AutoCloseable {

    /** A message that the app sent: to which node, at which path, with which bytes. */
    class Sent(val nodeId: String, val path: String, val data: ByteArray) {
        val text get() = String(data, Charsets.UTF_8)
    }

    /**
     * Synchronized because the app sends from worker threads while tests read the list from
     * theirs.
     */
    val sent: MutableList<Sent> = Collections.synchronizedList(ArrayList())
    val clients: MutableList<GoogleApiClient> = Collections.synchronizedList(ArrayList())

    /**
     * One mock implements both result types, so the same object answers a getConnectedNodes and a
     * sendMessage request: its nodes are this run's nodes and its status is always success.
     */
    private val result: Result = mock(
        NodeApi.GetConnectedNodesResult::class.java,
        withSettings().extraInterfaces(MessageApi.SendMessageResult::class.java)
    ).also {
        doAnswer { nodes }.`when`(it).nodes
        doAnswer { Status.RESULT_SUCCESS }.`when`(it).status
    }

    /**
     * Each client is made once here, so every Wearable.get…Client call in this run returns the
     * same mock.
     */
    private val wearable = mockStatic(Wearable::class.java).also {
        val nodeClient = nodeClient()
        val capabilityClient = capabilityClient()
        val dataClient = dataClient()
        it.`when`<Any> { Wearable.getNodeClient(any(android.content.Context::class.java)) }.thenReturn(nodeClient)
        it.`when`<Any> { Wearable.getCapabilityClient(any(android.content.Context::class.java)) }.thenReturn(capabilityClient)
        it.`when`<Any> { Wearable.getDataClient(any(android.content.Context::class.java)) }.thenReturn(dataClient)
    }

    /**
     * Every Builder made while this is open returns itself from addApi, so calls can be chained,
     * and gives a new client from each build.
     */
    private val builders = mockConstruction(GoogleApiClient.Builder::class.java) { builder, _ ->
        doAnswer { builder }.`when`(builder).addApi(any())
        doAnswer { client() }.`when`(builder).build()
    }

    /** A client answers its calls once connected; calls enqueued before that wait for the connection. */
    private fun client(): GoogleApiClient {
        // The state belongs to one client; connected only changes while holding the lock on
        // waiting.
        var connected = false
        val waiting = ArrayList<BasePendingResult<Result>>()
        return mock(GoogleApiClient::class.java) { call ->
            when (call.method.name) {
                "getLooper" -> Looper.getMainLooper()
                "blockingConnect" -> synchronized(waiting) {
                    connected = true
                    waiting.forEach { answer(it) }
                    waiting.clear()
                    ConnectionResult(ConnectionResult.SUCCESS)
                }
                "disconnect" -> {
                    // After a disconnect, new requests wait again until the next blockingConnect.
                    synchronized(waiting) { connected = false }
                    null
                }
                "enqueue" -> call.getArgument<BasePendingResult<Result>>(0).also {
                    synchronized(waiting) { if (connected) answer(it) else waiting.add(it) }
                }
                else -> RETURNS_DEFAULTS.answer(call)
            }
        }.also { clients.add(it) }
    }

    private fun answer(request: BasePendingResult<Result>) {
        // Recorded before the result is set, so `sent` already holds the message when the caller
        // wakes.
        record(request)
        request.setResult(result)
    }

    /** A sendMessage request holds the node id and path as its String fields and the bytes as its byte[]. */
    private fun record(request: Any) {
        val fields = request.javaClass.declaredFields.onEach { it.isAccessible = true }
        // Requests with no byte[] field, such as getConnectedNodes, are not recorded.
        val data = fields.firstOrNull { it.type == ByteArray::class.java }?.get(request) as ByteArray? ?: return
        // The first String field is taken as the node id and the second as the path; fewer than
        // two String fields makes this throw.
        val strings = fields.filter { it.type == String::class.java }.map { it.get(request) as String }
        sent.add(Sent(strings[0], strings[1], data))
    }

    private fun nodeClient() = mock(NodeClient::class.java).also {
        doAnswer { Tasks.forResult(nodes) }.`when`(it).connectedNodes
    }

    private fun capabilityClient() = mock(CapabilityClient::class.java).also {
        doAnswer {
            // The same answer serves every capability name and filter.
            if (capableNodes == null) Tasks.forException<CapabilityInfo>(IllegalStateException("no capability answer"))
            else Tasks.forResult(mock(CapabilityInfo::class.java).also { info -> doAnswer { capableNodes }.`when`(info).nodes })
        }.`when`(it).getCapability(anyString(), anyInt())
    }

    private fun dataClient() = mock(DataClient::class.java).also {
        doAnswer { call ->
            val bytes = assets.getValue(call.getArgument<com.google.android.gms.wearable.Asset>(0).digest!!)
            Tasks.forResult(mock(DataClient.GetFdForAssetResponse::class.java).also { response ->
                doAnswer { ByteArrayInputStream(bytes) }.`when`(response).inputStream
            })
        }.`when`(it).getFdForAsset(any(com.google.android.gms.wearable.Asset::class.java))
    }

    /**
     * Both mocks must be closed on the thread that made them.
     */
    override fun close() {
        builders.close()
        wearable.close()
    }

    companion object {
        /**
         * The display name is the id unless one is given.
         */
        fun node(id: String, name: String = id): Node = mock(Node::class.java).also {
            doAnswer { id }.`when`(it).id
            doAnswer { name }.`when`(it).displayName
        }
    }
}
