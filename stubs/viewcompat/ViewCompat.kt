// Stand-in for AndroidX's ContentInfoCompat and its builders.
package viewcompat

import android.content.ClipData
import android.net.Uri
import android.os.Bundle

import widget.Resolver

data class ContentPayload(val clip: ClipData, val source: Int, val linkUri: Uri?, val extras: Bundle?)

interface ContentInfoBuilder {
    fun setLinkUri(uri: Uri?)

    fun setExtras(extras: Bundle?)

    fun build(): ContentPayload
}

class LegacyContentInfoBuilder : ContentInfoBuilder {
    var clip: ClipData? = null
    var source = 0
    private var linkUri: Uri? = null
    private var extras: Bundle? = null

    override fun setLinkUri(uri: Uri?) {
        linkUri = uri
    }

    override fun setExtras(extras: Bundle?) {
        this.extras = extras
    }

    /**
     * Any source is accepted, unlike AndroidX, which rejects one outside its range.
     */
    override fun build() = ContentPayload(clip!!, source, linkUri, extras)
}

object ContentCommitter {
    // What the view did not take; all of it when there is no view.
    fun commitClip(view: Resolver?, payload: ContentPayload): ContentPayload? =
        if (view == null) payload else view.onReceiveContent(payload)
}
