package lanratra.alienufowatchfaces.spaceshipalienwatchface.customviews

import android.animation.TimeInterpolator
import android.view.animation.LinearInterpolator

/** Interpolators for the preview's redraw animator. */
object n1 {
    /** Linear: the animator only paces redraws, so its value needs no easing. */
    fun c(): TimeInterpolator = LinearInterpolator()
}
