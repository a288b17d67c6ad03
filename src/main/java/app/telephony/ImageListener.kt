/*
 * Frames reach onImage, and a failed acquire reaches onFailure as an ImageAcquireException.
 */
package app.telephony

import cameracore.DelegatingImage
import cameracore.ImageAcquireException

// Receives the newest frame of an image reader, or why none could be had.
interface ImageListener {
    fun onImage(image: DelegatingImage)

    fun onFailure(e: ImageAcquireException)
}
