// Stand-in for the camera library's geometry.
package geometry

import android.graphics.RectF

object Geometry {
    val sensorRect = RectF()
}
