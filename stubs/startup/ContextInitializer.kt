// Stand-in for the camera library's initializer: hands the application context to the config.
package startup

import android.content.Context

import provider.ImageConfig

object ContextInitializer {
    fun initialize(context: Context?) {
        ImageConfig.instance.config!!.resultFuture.complete(context!!.applicationContext)
    }
}
