// Stand-in for the camera library's logger and executors and AndroidX's permission helpers.
package support

import android.app.Activity
import android.content.Context
import android.util.Log

import java.util.concurrent.Executor

object CameraLog {
    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }
}

object ExecutorProvider {
    // Runs each task at once on the calling thread.
    fun get(): Executor = Executor { it.run() }
}

object PermissionHelper {
    fun checkPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)

    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) {
        // Needs API 23, unlike ActivityCompat, which also serves older releases.
        activity.requestPermissions(permissions, requestCode)
    }
}
