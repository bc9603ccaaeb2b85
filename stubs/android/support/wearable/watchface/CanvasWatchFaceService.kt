/*
 * Stand-in for the wearable support library's CanvasWatchFaceService (see WatchFaceService.kt):
 * invalidate() asks for a frame, and on that frame onDraw runs on the canvas of the SurfaceHolder
 * that the host handed to onCreate. Frames are posted about 16 ms apart on the main looper.
 */
package android.support.wearable.watchface

import android.graphics.Canvas
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder

abstract class CanvasWatchFaceService : WatchFaceService() {

    abstract override fun onCreateEngine(): Engine

    open inner class Engine : WatchFaceService.Engine() {
        private var surfaceHolder: SurfaceHolder? = null
        private val handler = Handler(Looper.getMainLooper())
        private var frameRequested = false
        private val frame = Runnable {
            frameRequested = false
            drawFrame()
        }

        override fun onCreate(holder: SurfaceHolder) {
            super.onCreate(holder)
            surfaceHolder = holder
        }

        override fun onDestroy() {
            handler.removeCallbacks(frame)
            super.onDestroy()
        }

        open fun onDraw(canvas: Canvas, bounds: Rect) {}

        fun invalidate() {
            if (!frameRequested) {
                frameRequested = true
                handler.postDelayed(frame, FRAME_MILLIS)
            }
        }

        private fun drawFrame() {
            val holder = surfaceHolder ?: return
            val canvas = holder.lockCanvas() ?: return
            try {
                onDraw(canvas, holder.surfaceFrame)
            } finally {
                holder.unlockCanvasAndPost(canvas)
            }
        }
    }

    private companion object {
        const val FRAME_MILLIS = 16L
    }
}
