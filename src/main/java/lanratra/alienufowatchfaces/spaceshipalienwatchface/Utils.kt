package lanratra.alienufowatchfaces.spaceshipalienwatchface

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

/** The capability that a node running this watch app advertises (res/values/wear.xml). */
const val WEAR_APP_CAPABILITY = "verify_remote_alien_wear_app"

fun Context.log(tag: String, message: String) {
    Log.d(tag, message)
}

/**
 * Without a JVM name this would clash with the extension above, which compiles to the same
 * log(Context, String, String).
 */
@JvmName("logFor")
fun log(context: Context, tag: String, message: String) = context.log(tag, message)

/** Shows a short toast; callers on worker threads are served through the main thread. */
fun Context.toast(message: String) {
    // Posted even when called on the main thread, so the toast shows after the current message,
    // not during it.
    Handler(Looper.getMainLooper()).post {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Same clash as logFor, with the toast extension.
 */
@JvmName("toastFor")
fun toast(context: Context, message: String) = context.toast(message)
