/*
 * Wraps the platform ContentInfo.Builder behind the ContentInfoBuilder interface. The clip and
 * source go in at construction, and setLinkUri and setExtras pass straight through. build then
 * copies the clip, source, link URI and extras of the built ContentInfo into a ContentPayload.
 */
package app.telephony

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo

import viewcompat.ContentInfoBuilder
import viewcompat.ContentPayload

// Builds the payload through the platform's ContentInfo.Builder (API 31+).
class ClipInfoBuilder31(clip: ClipData, source: Int) : ContentInfoBuilder {
    private val builder = ContentInfo.Builder(clip, source)

    override fun setLinkUri(uri: Uri?) {
        builder.setLinkUri(uri)
    }

    override fun setExtras(extras: Bundle?) {
        builder.setExtras(extras)
    }

    override fun build(): ContentPayload {
        val info = builder.build()
        return ContentPayload(info.clip, info.source, info.linkUri, info.extras)
    }
}
