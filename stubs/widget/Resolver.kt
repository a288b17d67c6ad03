// Stand-in for AndroidX's content receiver: returns what it did not take.
package widget

import viewcompat.ContentPayload

fun interface Resolver {
    fun onReceiveContent(payload: ContentPayload): ContentPayload?
}
