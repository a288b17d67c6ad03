// Stand-in for the camera library's shared provider of its configuration.
package provider

import cameracore.Config

class ImageConfig {
    var config: Config? = null

    companion object {
        val instance = ImageConfig()
    }
}
