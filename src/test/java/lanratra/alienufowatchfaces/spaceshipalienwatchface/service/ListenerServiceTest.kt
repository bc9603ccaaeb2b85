/*
 * Drives AlienBGWearableListenerService the way Play services would: data items arrive on a
 * background thread and messages arrive through FaceOnScreen.message. The tests then read back
 * shared preferences, files under filesDir, local BG_CHANGE broadcasts, toasts and the messages
 * recorded by PlayServicesStandIn. dataChanged builds a mocked DataEventBuffer around a real
 * PutDataMapRequest, and files adds the indexed asset entries. onPlayServicesThread runs the
 * callback off the main thread and rethrows its failure. The receiver registered at construction
 * collects broadcasts for one test and is unregistered afterwards, along with the engines of any
 * faces started.
 */
package lanratra.alienufowatchfaces.spaceshipalienwatchface.service

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataItemAsset
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.PutDataMapRequest
import java.io.File
import lanratra.alienufowatchfaces.spaceshipalienwatchface.AlienWatchFace
import lanratra.alienufowatchfaces.spaceshipalienwatchface.FaceOnScreen
import lanratra.alienufowatchfaces.spaceshipalienwatchface.PlayServicesStandIn
import lanratra.alienufowatchfaces.spaceshipalienwatchface.close
import lanratra.alienufowatchfaces.spaceshipalienwatchface.prefs
import lanratra.alienufowatchfaces.spaceshipalienwatchface.solidPng
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.doAnswer
import org.mockito.Mockito.mock
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ListenerServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so this list starts empty every time.
     */
    private val broadcasts = ArrayList<Intent>()
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            broadcasts.add(intent)
        }
    }
    /**
     * Faces started by a test, kept so unregister can destroy their engines and drop pending
     * frames.
     */
    private val faces = ArrayList<FaceOnScreen>()

    init {
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter(app.packageName + ".BG_CHANGE"))
    }

    @After
    fun unregister() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver)
        faces.forEach { it.engine.onDestroy() }
    }

    /**
     * Runs the tasks queued on the main looper, so posted work such as LocalBroadcastManager
     * deliveries takes effect.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Building through Robolectric runs onCreate before the test calls onDataChanged.
     */
    private fun service() = Robolectric.buildService(AlienBGWearableListenerService::class.java).create().get()

    /** An /aliendata item as Play services hands it over; each asset stands in the map as a reference to its digest. */
    private fun dataChanged(type: Int = DataEvent.TYPE_CHANGED, fill: DataMap.() -> Unit): DataEventBuffer {
        // Serialises the map with a real request, so the service decodes the same bytes Play
        // services would deliver; the mocked item answers uri, data and freeze from it.
        val request = PutDataMapRequest.create("/aliendata").apply { dataMap.fill() }.asPutDataRequest()
        val item = mock(DataItem::class.java)
        doAnswer { Uri.parse("wear://phone/aliendata") }.`when`(item).uri
        doAnswer { request.data }.`when`(item).data
        doAnswer { item }.`when`(item).freeze()
        // Each asset name maps to a DataItemAsset whose id is its digest: bg.png gets id
        // digest-bg.png, which is the key the assets map passed to onPlayServicesThread must use.
        val assets = request.assets.mapValues { (_, asset) ->
            mock(DataItemAsset::class.java).also { doAnswer { asset.digest }.`when`(it).id }
        }
        doAnswer { assets }.`when`(item).assets
        val event = mock(DataEvent::class.java)
        doAnswer { type }.`when`(event).type
        doAnswer { item }.`when`(event).dataItem
        val buffer = mock(DataEventBuffer::class.java)
        // Returning a fresh iterator on every call lets the buffer be walked more than once.
        doAnswer { mutableListOf(event).iterator() }.`when`(buffer).iterator()
        return buffer
    }

    private fun DataMap.files(vararg names: String) {
        // Writes size plus one string per index, and an asset under each name: files("bg.png",
        // "x.ttf") gives size 2, "0" to bg.png and "1" to x.ttf.
        putInt("size", names.size)
        names.forEachIndexed { i, name ->
            putString("$i", name)
            putAsset(name, Asset.createFromRef("digest-$name"))
        }
    }

    private fun waitFor(condition: () -> Boolean) {
        // Polls every 10 ms for at most 5 s and returns silently on timeout, so the assertion that
        // follows reports the failure.
        val deadline = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(10)
    }

    /** Runs the block as Play services runs the service's callbacks: on a thread of its own, where the stand-in answers. */
    private fun onPlayServicesThread(nodes: List<Node>, assets: Map<String, ByteArray> = emptyMap(), block: () -> Unit): PlayServicesStandIn {
        var standIn: PlayServicesStandIn? = null
        var failure: Throwable? = null
        // The block runs on its own thread while the PlayServicesStandIn is open; any throwable is
        // kept instead of being lost with the thread.
        val thread = Thread {
            try {
                PlayServicesStandIn(nodes, assets = assets).use { standIn = it; block() }
            } catch (e: Throwable) {
                failure = e
            }
        }
        thread.start()
        // join makes the thread's writes to standIn and failure visible here before they are read.
        thread.join()
        // Rethrowing on the test thread lets assertThrows and JUnit see failures raised inside the
        // callback.
        failure?.let { throw it }
        return standIn!!
    }

    /**
     * Makes the shadow ActivityManager list AlienWatchFace as a running service, the condition
     * under which the analog test expects no send and no toast.
     */
    private fun faceRunning() = shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(
        listOf(ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, AlienWatchFace::class.java) })
    )

    @Test
    fun digitalItemSavesSettingsAndFilesAndTheRunningFaceDrawsThem() {
        val bg = File(solidPng("sent/bg.png", Color.MAGENTA, 1024, 1024)).readBytes()
        val font = app.assets.open("alien_myttf.ttf").readBytes()
        val json = """{"time":"140","date":"40","x1":"308","y1":"636","x2":"0","y2":"0","x3":"378","y3":"834","com_y1":"0","color":"#FFFFFF","is_bottom":"true"}"""
        val node = PlayServicesStandIn.node("phone")
        PlayServicesStandIn(listOf(node)).use {
            val face = FaceOnScreen.start().also { faces.add(it) }
            val service = service()
            val playServices = onPlayServicesThread(listOf(node), mapOf("digest-bg.png" to bg, "digest-alien_myttf.ttf" to font)) {
                service.onDataChanged(dataChanged {
                    putBoolean("type", true)
                    putBoolean("is24Hour", false)
                    putString("jsonString", json)
                    // toggleShort_false_1_2_3_4 yields toggle_button_status false and tl, tr, bl,
                    // br positions 1 to 4; toggleCom_true_1_2 yields complication status true with
                    // l 1 and r 2, as checked below.
                    putString("shortcutString", "toggleShort_false_1_2_3_4")
                    putString("complicationString", "toggleCom_true_1_2")
                    putLong("time", 1234L)
                    files("bg.png", "alien_myttf.ttf")
                })
            }
            val saved = prefs().all
            val expected = mapOf(
                "watch_type_digital" to true, "is24Hour" to false, "size" to 2, "jsonString" to json, "toggle_button_status" to false,
                "tl_position" to 1, "tr_position" to 2, "bl_position" to 3, "br_position" to 4, "toggle_button_complication_status" to true,
                "l_position" to 1, "r_position" to 2, "time_stamp" to 1234L, "only_shortcut" to false
            )
            // Passing the key as the message names which setting differs.
            expected.forEach { (key, value) -> assertEquals(key, value, saved[key]) }
            val folder = File(app.filesDir, "digital data")
            // The index keys now hold full paths in the digital data folder instead of the names
            // that were sent.
            assertEquals(File(folder, "bg.png").path, saved["0"])
            assertEquals(File(folder, "alien_myttf.ttf").path, saved["1"])
            assertTrue(bg.contentEquals(File(folder, "bg.png").readBytes()))
            assertTrue(font.contentEquals(File(folder, "alien_myttf.ttf").readBytes()))

            // After one frame there must be exactly one BG_CHANGE broadcast, and (227, 120) must
            // show the magenta background that was sent.
            face.frame()
            assertEquals(1, broadcasts.size)
            assertTrue(close(face.pixel(227, 120), Color.MAGENTA))
            // The info dialog is sent asynchronously, so the test waits for it before checking
            // that it went to node phone on /message_path.
            waitFor { playServices.sent.any { it.text == "info dialog" } }
            val info = playServices.sent.single { it.text == "info dialog" }
            assertEquals("phone /message_path", "${info.nodeId} ${info.path}")
        }
    }

    @Test
    fun analogItemSavesHandsAndFilesAndSendsNothingWhileTheFaceRuns() {
        faceRunning()
        val hour = File(solidPng("sent/hour.png", Color.BLUE, 40, 400)).readBytes()
        val service = service()
        val playServices = onPlayServicesThread(listOf(PlayServicesStandIn.node("phone")), mapOf("digest-hour.png" to hour)) {
            service.onDataChanged(dataChanged {
                putBoolean("type", false)
                putInt("hour_offset", 10)
                putInt("minute_offset", 20)
                putInt("second_offset", 30)
                putString("complication_color", "#123456")
                files("hour.png")
            })
        }
        val saved = prefs().all
        val expected = mapOf(
            "watch_type_digital" to false, "size" to 1, "share_hour_offset" to 10, "share_minute_offset" to 20,
            "share_second_offset" to 30, "share_complicaion_color" to "#123456", "only_shortcut" to false
        )
        expected.forEach { (key, value) -> assertEquals(key, value, saved[key]) }
        val file = File(app.filesDir, "analog data/hour.png")
        assertEquals(file.path, saved["0"])
        assertTrue(hour.contentEquals(file.readBytes()))
        // Waits, then drains the main looper, so any late send or toast has happened before
        // asserting there were none.
        Thread.sleep(300)
        idle()
        assertTrue(playServices.sent.isEmpty())
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withNoNodeConnectedTheServiceToasts() {
        val service = service()
        onPlayServicesThread(emptyList()) { service.onDataChanged(dataChanged { putBoolean("type", true) }) }
        // Idling inside the loop lets a toast posted to the main looper appear while polling.
        waitFor { idle(); ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Wear OS Watch not connected", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aDeletedItemLeavesTheSavedSettings() {
        prefs().edit().putBoolean("watch_type_digital", true).putInt("size", 2).putString("jsonString", "{}").apply()
        val service = service()
        // A TYPE_DELETED event must leave the preferences exactly as seeded, with no broadcast.
        onPlayServicesThread(emptyList()) { service.onDataChanged(dataChanged(DataEvent.TYPE_DELETED) { putBoolean("type", false) }) }
        assertEquals(mapOf("watch_type_digital" to true, "size" to 2, "jsonString" to "{}"), prefs().all)
        assertTrue(broadcasts.isEmpty())
    }

    @Test
    fun anAssetNameThatLeavesItsFolderIsRefused() {
        val service = service()
        assertThrows(IllegalArgumentException::class.java) {
            // ../x would resolve outside the data folder; the service's IllegalArgumentException
            // reaches assertThrows through onPlayServicesThread.
            onPlayServicesThread(emptyList(), mapOf("digest-../x" to byteArrayOf(1))) {
                service.onDataChanged(dataChanged { putBoolean("type", true); files("../x") })
            }
        }
        // Nothing may be written at the escaped path inside filesDir.
        assertFalse(File(app.filesDir, "x").exists())
    }

    @Test
    fun messagesSetShortcutsAndComplicationsAndLoadingBroadcasts() {
        // Messages carry the same underscore format as the data item fields, and also set
        // only_shortcut true.
        FaceOnScreen.message("/message_path", "toggleShort_false_5_6_7_8")
        FaceOnScreen.message("/message_path", "toggleCom_false_0_1")
        val saved = prefs().all
        val expected = mapOf(
            "toggle_button_status" to false, "tl_position" to 5, "tr_position" to 6, "bl_position" to 7, "br_position" to 8,
            "toggle_button_complication_status" to false, "l_position" to 0, "r_position" to 1, "only_shortcut" to true
        )
        expected.forEach { (key, value) -> assertEquals(key, value, saved[key]) }
        FaceOnScreen.message("/alien_wear_start_loading", "")
        FaceOnScreen.message("/alien_wear_stop_loading", "")
        // A message on any other path must be ignored, leaving toggle_button_status false.
        FaceOnScreen.message("/other", "toggleShort_true_1_2_3_4")
        idle()
        assertEquals(false, prefs().getBoolean("toggle_button_status", true))
        // The first broadcast is skipped; the next three carry from = complication, then LOADING
        // alone, then both LOADING and STOPLOADING.
        assertEquals(
            listOf("complication false false", "null true false", "null true true"),
            broadcasts.map { "${it.getStringExtra("from")} ${it.getBooleanExtra("LOADING", false)} ${it.getBooleanExtra("STOPLOADING", false)}" }.drop(1)
        )
        // Exactly four broadcasts in total: the ignored /other message adds none.
        assertEquals(4, broadcasts.size)
    }
}
