/*
 * Holds one square touch zone keyed by a name. setTouchAreaPositions centres it on a point and
 * sizes it by a scale, then isInTouchArea tests taps; before positioning, only (0, 0) counts as
 * inside.
 */
package lanratra.alienufowatchfaces.spaceshipalienwatchface.shortcut

import android.content.Context

class AlienCheckInteractiveArea(context: Context, keyValue: String) {
    var mKeyValue: String
    var mPX: Float = 0.0f
    var mPY: Float = 0.0f
    var mTAreaH: Float = 0.0f
    var mTAreaW: Float = 0.0f
    val mTPosX = -1.0f
    val mTPosY = -1.0f

    init {
        this.mKeyValue = keyValue
    }

    /**
     * Half-width and half-height are 50 × scale, so scale 1.5 gives a 150-pixel square, 75 each
     * side of (x, y).
     */
    fun setTouchAreaPositions(x: Float, y: Float, scale: Float) {
        this.mPX = x
        this.mPY = y
        this.mTAreaW = 50.0f * scale
        this.mTAreaH = 50.0f * scale
    }

    fun isInTouchArea(x: Int, y: Int): Boolean {
        var inside = true
        // mTPosX is fixed at -1, so this branch always runs; points on an edge count as inside.
        if (this.mTPosX == -1.0f) {
            if (x.toFloat() > this.mPX + this.mTAreaW || x.toFloat() < this.mPX - this.mTAreaW || y.toFloat() > this.mPY + this.mTAreaH || y.toFloat() < this.mPY - this.mTAreaH) {
                inside = false
            }
            return inside
        }
        if (x.toFloat() > this.mTPosX + this.mTAreaW || x.toFloat() < this.mTPosX - this.mTAreaW || y.toFloat() > this.mTPosY + this.mTAreaH || y.toFloat() < this.mTPosY - this.mTAreaH) {
            inside = false
        }
        return inside
    }
}
