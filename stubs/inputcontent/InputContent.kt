// Stand-in for AndroidX's InputContentInfoCompat.
package inputcontent

import android.view.inputmethod.InputContentInfo

/**
 * Holders wrap the platform InputContentInfo directly.
 */
class ContentHolder(val value: Any)

class ContentInfoSource(val info: InputContentInfo) {
    val description get() = info.description
    val contentUri get() = info.contentUri
    val linkUri get() = info.linkUri

    fun requestPermission() = info.requestPermission()

    fun unwrap(): Any = info
}
