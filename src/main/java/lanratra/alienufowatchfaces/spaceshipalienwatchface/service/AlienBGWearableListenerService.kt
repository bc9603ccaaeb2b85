/*
 * Receives watch-face settings from a paired phone through the Wearable Data Layer and saves them
 * in the app's SharedPreferences, where the watch face reads them. onCreate opens the preferences
 * editor that every other method writes through, so it must run before any callback. onDataChanged
 * parses "/aliendata" items, copies each attached image asset to a file under filesDir with
 * loadByteArrayFromAsset, stores the other settings, and then sends a local ".BG_CHANGE"
 * broadcast. onMessageReceived handles lighter messages: shortcut or complication layout updates
 * and start or stop loading signals, each followed by the same broadcast. If the AlienWatchFace
 * service is not running, a background thread sends a message to the first connected node.
 */
package lanratra.alienufowatchfaces.spaceshipalienwatchface.service

import lanratra.alienufowatchfaces.spaceshipalienwatchface.AlienWatchFace
import lanratra.alienufowatchfaces.spaceshipalienwatchface.R
import lanratra.alienufowatchfaces.spaceshipalienwatchface.log
import lanratra.alienufowatchfaces.spaceshipalienwatchface.toast

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

import org.apache.commons.io.FileUtils
import org.apache.commons.io.IOUtils

/**
 * Listener service to check if any data or message has arrived on the wear device
 */
class AlienBGWearableListenerService : WearableListenerService() {

    /**
     * Message paths compared in onMessageReceived; each leads to a BG_CHANGE broadcast carrying
     * LOADING and STOPLOADING extras.
     */
    val START_LOADING_PATH = "/alien_wear_start_loading"
    val STOP_LOADING_PATH = "/alien_wear_stop_loading"

    /**
     * Highest "time" value seen in any data item while this service instance lives, saved as
     * "time_stamp". It starts at 0, so a first item with a non-negative timestamp replaces it.
     */
    private var latestTimestamp = 0L
    /**
     * Created in onCreate and null before then, which is why every write uses !!. Each put is
     * followed by apply(), which commits asynchronously.
     */
    var editor: SharedPreferences.Editor? = null
    /**
     * Overwritten by "complication_color" (or "#eec869" when that key is absent) whenever an
     * analog item is read, and saved only on the analog path.
     */
    var colorcomplication: String = "#FFBDBE"


    override fun onCreate() {
        super.onCreate()
        // The preference file is named after the app_name string resource and opened in mode 0
        // (private), so readers must open the same name to see these values.
        val PREFS_NAME = resources.getString(R.string.app_name)
        var pref: SharedPreferences = getSharedPreferences(PREFS_NAME, 0)
        editor = pref.edit()

        log("common", "AlienBGWearableListenerService - onCreate")
    }

    override fun onDataChanged(dataEventBuffer: DataEventBuffer) {
        // Changed "/aliendata" items are collected first, so deletions and other paths never reach
        // the parsing below.
        val dataEvents: MutableList<DataEvent> = java.util.ArrayList()
        for (item in dataEventBuffer) {
            if (item.type == DataEvent.TYPE_CHANGED) {
                val path = item.dataItem.uri.path
                // listen for datamap items in the path "/aliendata"
                if ("/aliendata" == path) {
                    dataEvents.add(item)
                }
            }
        }
        // With no changed "/aliendata" item there is nothing to save, so the stored settings stay.
        if (dataEvents.isEmpty()) return

        // Defaults used only if no item sets them; each item in the loop overwrites them.
        var watch_type_digital: Boolean = false
        var is24Hour: Boolean = true

        var assetCount: Int = 0
        var jsonString: String = ""
        var hour_offset: Int = 0
        var minute_offset: Int = 0
        var second_offset: Int = 0
        for (event in dataEvents) {

            event.dataItem.let { item ->
                val dataMapItem: DataMapItem = DataMapItem.fromDataItem(item)

                watch_type_digital = dataMapItem.dataMap.getBoolean("type")

                is24Hour = dataMapItem.dataMap.getBoolean("is24Hour")

                // Missing keys give empty strings, so split returns [""] and neither toggle branch
                // runs.
                jsonString = dataMapItem.dataMap.getString("jsonString","")
                var shortcutString: String  = dataMapItem.dataMap.getString("shortcutString","")
                var complicationString: String  = dataMapItem.dataMap.getString("complicationString","")

                // Example: "toggleShort_true_1_2_3_4" splits into six parts: flag, visibility,
                // then top-left, top-right, bottom-left and bottom-right positions. Fewer parts
                // throw IndexOutOfBoundsException, and non-numeric positions throw
                // NumberFormatException.
                var shortcutString_split = shortcutString.split("_")
                var complicationString_split = complicationString.split("_")

                if(shortcutString_split[0]=="toggleShort"){
                    editor!!.putBoolean("toggle_button_status",shortcutString_split[1].toBoolean()).apply()
                    editor!!.putInt("tl_position",shortcutString_split[2].toInt()).apply()
                    editor!!.putInt("tr_position",shortcutString_split[3].toInt()).apply()
                    editor!!.putInt("bl_position",shortcutString_split[4].toInt()).apply()
                    editor!!.putInt("br_position",shortcutString_split[5].toInt()).apply()
                }

                // Example: "toggleCom_false_0_2" stores complication visibility false, left
                // position 0 and right position 2; at least four parts are needed.
                if(complicationString_split[0]=="toggleCom"){
                    editor!!.putBoolean("toggle_button_complication_status",complicationString_split[1].toBoolean()).apply()
                    editor!!.putInt("l_position",complicationString_split[2].toInt()).apply()
                    editor!!.putInt("r_position",complicationString_split[3].toInt()).apply()
                }

                log("common", "jsonString  :: ${jsonString}")
                val size: Int
                if (watch_type_digital) {

                    // Items carry "size" assets indexed by strings: key "0" holds an asset name,
                    // and the asset stored under that name is written to disk. A missing index key
                    // makes key!! throw and stops the whole batch.
                    size = dataMapItem.dataMap.getInt("size")
                    assetCount = size


                    log("common", "size  :: ${size}")
                    for (i: Int in 0 until size) {

                        log("common", "i  :: ${i}")

                        val key = dataMapItem.dataMap.getString(i.toString())
                        log("common", "assetKey  :: ${key}")

                        val asset = dataMapItem.dataMap.getAsset(key!!)
                        // Runs blocking file I/O inside the callback; the written path is saved
                        // under the preference key equal to i, such as "0".
                        loadByteArrayFromAsset(asset,key,i,watch_type_digital)


                    }
                }
                else
                {
                    size = dataMapItem.dataMap.getInt("size")
                    assetCount = size

                    log("common", "size  :: ${size}")

                    // Analog-only hand offsets, saved after the loop under "share_"-prefixed keys.
                    hour_offset = dataMapItem.dataMap.getInt("hour_offset")
                    minute_offset = dataMapItem.dataMap.getInt("minute_offset")
                    second_offset = dataMapItem.dataMap.getInt("second_offset")

                    colorcomplication  = dataMapItem.dataMap.getString("complication_color","#eec869")

                    for (i: Int in 0 until size) {

                        log("common", "i  :: ${i}")

                        val key = dataMapItem.dataMap.getString(i.toString())
                        log("common", "assetKey  :: ${key}")

                        val asset = dataMapItem.dataMap.getAsset(key!!)
                        loadByteArrayFromAsset(asset,key,i,watch_type_digital)


                    }
                }

                // Example: items with times 100 then 90 leave latestTimestamp at 100; an equal
                // timestamp also passes and is logged.
                val timestamp: Long = dataMapItem.dataMap.getLong("time")
                if (timestamp >= latestTimestamp) {
                    latestTimestamp = timestamp

                    log("common","AlienBGWearableListenerService - onDataChanged - timestamp :: ${timestamp}")
                }
            }


        }

        // These values come from the last item in the batch.
        editor!!.putBoolean("watch_type_digital",watch_type_digital).apply()
        editor!!.putBoolean("is24Hour",is24Hour).apply()
        if(watch_type_digital) {
            // Both branches store the asset count under "size"; jsonString is saved only for
            // digital faces.
            editor!!.putInt("size", assetCount).apply()
            editor!!.putString("jsonString", jsonString).apply()
        }
        else {
            editor!!.putInt("size", assetCount).apply()
            editor!!.putInt("share_hour_offset", hour_offset).apply()
            editor!!.putInt("share_minute_offset", minute_offset).apply()
            editor!!.putInt("share_second_offset", second_offset).apply()
            editor!!.putString("share_complicaion_color",colorcomplication).apply()
        }

        editor!!.putLong("time_stamp",latestTimestamp).apply()
        // Cleared here and set to true in onMessageReceived, so a listener can tell a full update
        // from a layout-only one.
        editor!!.putBoolean("only_shortcut",false).apply()
        // The action is built from packageName, and a local broadcast reaches only receivers
        // registered in this process.
        val intent = Intent(packageName + ".BG_CHANGE")
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)

        log("common", "AlienBGWearableListenerService - onDataChanged")

        // Looks for AlienWatchFace among running services by comparing ComponentName;
        // Int.MAX_VALUE requests the whole list.
        val service = ComponentName(this, AlienWatchFace::class.java)
        val manager = this.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        var isServiceRunning = false
        for (runningServiceInfo in manager.getRunningServices(Int.MAX_VALUE)) {
            if (runningServiceInfo.service == service) {
                isServiceRunning = true
                break
            }
        }


        log(
            "common",
            "AlienBGWearableListenerService - active service $isServiceRunning"
        )

        if (!isServiceRunning) {
            // A new client is built on each call and used on a new thread, because blockingConnect
            // and await block the calling thread.
            val client = GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .build()
            Thread {
                client.blockingConnect()

                // display a message to the mobile as debug info
                val nodes = Wearable.NodeApi.getConnectedNodes(client).await().nodes

                if (nodes.size > 0) {
                    // Only the first connected node gets the message; any other nodes are skipped.
                    val nodeId = nodes[0].id
                    val message = "info dialog"
                    val sendMessageResult = Wearable.MessageApi
                        .sendMessage(client, nodeId, "/message_path", message.toByteArray()).await()
                    if (sendMessageResult.status.isSuccess) {
                        log(
                            "common","getRunningServices received Message: {" + message
                                        + "} sent to: " + nodes[0].displayName
                        )
                    } else {
                        log(
                            "common",
                            "getRunningServices received ERROR: failed to send Message:"
                        )
                    }
                } else {
                   toast("Wear OS Watch not connected")
                }
                // Disconnects after either outcome, so the client is not left connected.
                client.disconnect()
            }.start()
        }
    }

     /**
      * Copies one asset to filesDir/"digital data"/ or "analog data"/ under fileName and records
      * that path under the preference key given by position. It reads the whole stream into memory
      * in 4 KB chunks before writing. It throws IllegalArgumentException for a null asset or for a
      * name that resolves outside its folder, and the exception propagates to onDataChanged,
      * ending that batch before settings are saved.
      */
     fun loadByteArrayFromAsset(asset: Asset?,fileName: String,position: Int,watch_type_digital: Boolean) {

         if (asset == null) {
             log("common","loadByteArrayFromAsset - asset null")
             throw IllegalArgumentException("Asset must be non-null")
         } else {
             // blocks until the asset descriptor is available
             val inputStream = Tasks.await(Wearable.getDataClient(this).getFdForAsset(asset))
                 .inputStream

             val outputStream = ByteArrayOutputStream()

             val buffer = ByteArray(4*1024)
             var read: Int
             // read is assigned inside the condition; -1 marks end of stream, and each pass writes
             // only the bytes actually read.
             while (inputStream.read(buffer).also { read = it } != -1) {
                 outputStream.write(buffer, 0, read)
             }
             inputStream.close()
             var mypath:String
             if(watch_type_digital){
                 mypath = filesDir.absoluteFile.absolutePath + "/digital data/" + fileName
             }else{
                 mypath = filesDir.absoluteFile.absolutePath + "/analog data/" + fileName
             }


             var file = File(mypath)
             // Canonical paths resolve ".." and symlinks: "../x" resolves to filesDir/x, which
             // lacks the folder prefix, so it is rejected. Adding the separator stops a sibling
             // such as "analog data2" from matching.
             val baseDir = File(filesDir.absoluteFile, if (watch_type_digital) "digital data" else "analog data")
             if (!file.canonicalPath.startsWith(baseDir.canonicalPath + File.separator)) {
                 log("common","loadByteArrayFromAsset - invalid file name")
                 throw IllegalArgumentException("Invalid asset file name")
             }
             val data = outputStream.toByteArray()
             val dataLength = outputStream.size()

             var fileStream: FileOutputStream? = null
             try {
                 // FileUtils.openOutputStream creates missing parent directories, so the data
                 // folders need not exist beforehand.
                 fileStream = FileUtils.openOutputStream(file)
                 fileStream.write(data, 0, dataLength)
                 fileStream.close()
             }
             finally {
                 // closeQuietly also closes the stream when write throws before the explicit
                 // close.
                 IOUtils.closeQuietly(fileStream)
             }

             log("common","AlienBGWearableListenerService - loadByteArrayFromAsset - saved :: ${fileName}")

             // Paths are stored under "0", "1" and so on up to size - 1, matching the "size" value
             // saved in onDataChanged.
             editor!!.putString(position.toString(),mypath).apply()
         }
     }


    override fun onMessageReceived(messageEvent: MessageEvent) {

        log("common","AlienBGWearableListenerService - onMessageReceived - Message path received on watch is ${messageEvent.path}")

        // Only the three known paths are handled; any other path sends no broadcast.
        if (messageEvent.path != null) {
            if (messageEvent.path.equals("/message_path")) {
                val data: ByteArray = messageEvent.data
                // The payload uses the same underscore format as the data item strings, such as
                // "toggleCom_true_1_3".
                val message = String(data, Charsets.UTF_8)

                log("common","AlienBGWearableListenerService - onMessageReceived - message ${message}")
                val ev_split = message.split("_")
                if(ev_split[0]=="toggleShort"){
                    // Marks a layout-only change; onDataChanged resets this flag to false.
                    editor!!.putBoolean("only_shortcut",true).apply()
                    editor!!.putBoolean("toggle_button_status",ev_split[1].toBoolean()).apply()
                    editor!!.putInt("tl_position",ev_split[2].toInt()).apply()
                    editor!!.putInt("tr_position",ev_split[3].toInt()).apply()
                    editor!!.putInt("bl_position",ev_split[4].toInt()).apply()
                    editor!!.putInt("br_position",ev_split[5].toInt()).apply()
                }

                if(ev_split[0]=="toggleCom"){
                    editor!!.putBoolean("only_shortcut",true).apply()

                    editor!!.putBoolean("toggle_button_complication_status",ev_split[1].toBoolean()).apply()
                    editor!!.putInt("l_position",ev_split[2].toInt()).apply()
                    editor!!.putInt("r_position",ev_split[3].toInt()).apply()
                }
                val intent = Intent(packageName + ".BG_CHANGE")
                // Sent whatever the prefix, so messages matching neither toggle still produce this
                // broadcast with "from" set to "complication".
                intent.putExtra("from", "complication")
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)

            }else if(messageEvent.path.equals(START_LOADING_PATH)) {
                val intent = Intent(packageName + ".BG_CHANGE")
                // A start message sends STOPLOADING false and a stop message sends STOPLOADING
                // true, with LOADING true in both, so receivers distinguish them by STOPLOADING.
                intent.putExtra("STOPLOADING", false)
                intent.putExtra("LOADING", true)
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
            }else if (messageEvent.path.equals(STOP_LOADING_PATH)) {
                val intent = Intent(packageName + ".BG_CHANGE")
                intent.putExtra("LOADING", true)
                intent.putExtra("STOPLOADING", true)
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
            }

        }
    }


    override fun onDestroy() {
        super.onDestroy()
    }

}
