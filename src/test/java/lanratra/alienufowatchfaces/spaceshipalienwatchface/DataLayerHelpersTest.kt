package lanratra.alienufowatchfaces.spaceshipalienwatchface

import android.os.Looper
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.runBlocking
import lanratra.alienufowatchfaces.spaceshipalienwatchface.PlayServicesStandIn.Companion.node
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.verify
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DataLayerHelpersTest {
    private val app = RuntimeEnvironment.getApplication()
    private val a = node("a")
    private val b = node("b")

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** What the listener hears from verifyInstallation, in order. */
    private fun verifyInstallation(nodes: List<Node>, capable: Set<Node>?): List<String> {
        val heard = ArrayList<String>()
        PlayServicesStandIn(nodes, capable).use {
            val helper = AlienConnectionHelper(app)
            helper.setOnWatchStateListener1(object : AlienConnectionHelper.ButterflyOnWatchState {
                override fun isWearAppInstalled(isInstalled: Boolean) {
                    heard.add("installed $isInstalled")
                }

                override fun isWearConnected() {
                    heard.add("connected")
                }
            })
            runBlocking { with(helper) { verifyInstallation() } }
            idle()
        }
        return heard
    }

    /** Runs the block off the main thread, as these blocking calls need. */
    private fun offMain(block: () -> Unit) {
        // Whatever the block throws, assertion errors included, is kept here and rethrown on the
        // test thread after join, so it fails the test instead of ending only the worker.
        var failure: Throwable? = null
        val thread = Thread {
            try {
                block()
            } catch (e: Throwable) {
                failure = e
            }
        }
        thread.start()
        thread.join()
        failure?.let { throw it }
    }

    private fun client() = GoogleApiClient.Builder(app).addApi(Wearable.API).build()

    @Test
    fun verifyInstallationHearsConnectedAndInstalled() {
        // When every node is capable, both callbacks are expected and never installed false. One
        // capable node of two must end in installed false, no nodes gives only connected, and a
        // null set fails the capability Task, so only connected is heard.
        val allHaveIt = verifyInstallation(listOf(a, b), setOf(a, b))
        assertTrue("connected" in allHaveIt && "installed true" in allHaveIt && "installed false" !in allHaveIt)

        assertEquals("installed false", verifyInstallation(listOf(a, b), setOf(a)).last())

        val none = verifyInstallation(emptyList(), emptySet())
        assertTrue("connected" in none && "installed true" !in none)

        val failed = verifyInstallation(listOf(a), null)
        assertTrue(failed.isNotEmpty() && failed.all { it == "connected" })
    }

    @Test
    fun resultReceiverToastsOnlyOnCodeOne() {
        val helper = AlienConnectionHelper(app)
        // Code 0 must show no toast and code 1 a Play Store failure toast; idle runs what was
        // posted to the main looper before the toast is read.
        helper.mResultReceiver.send(0, null)
        idle()
        assertNull(ShadowToast.getTextOfLatestToast())
        helper.mResultReceiver.send(1, null)
        idle()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Play Store Request Failed"))
    }

    @Test
    fun messageSendTaskSendsTheTextToTheFirstNodeOnly() {
        for (nodes in listOf(listOf(a, b), emptyList())) {
            PlayServicesStandIn(nodes).use { playServices ->
                val client = client()
                offMain { MessageSendTask(client, "héllo ✓").run() }
                assertEquals(if (nodes.isEmpty()) emptyList() else listOf("a /message_path héllo ✓"), playServices.sent.map { "${it.nodeId} ${it.path} ${it.text}" })
                verify(client).disconnect()
            }
        }
    }

    @Test
    fun nodeCheckRunnableReportsWhetherANodeIsConnected() {
        for (nodes in listOf(listOf(a), emptyList())) {
            PlayServicesStandIn(nodes).use {
                val heard = ArrayList<String>()
                val helper = AlienConnectionHelper(app).apply { mGoogleApiClient = client() }
                val callback = object : AlienConnectionHelper.Callback {
                    override fun failed() {
                        heard.add("failed")
                    }

                    override fun success() {
                        heard.add("success")
                    }
                }
                offMain {
                    helper.mGoogleApiClient.blockingConnect()
                    NodeCheckRunnable(helper, callback).run()
                }
                assertEquals(listOf(if (nodes.isEmpty()) "failed" else "success"), heard)
            }
        }
    }
}
