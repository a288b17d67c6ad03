// Stand-in for the camera library's future type: the JDK's CompletableFuture.
package concurrent

import java.util.concurrent.CompletableFuture

typealias AsyncResult = CompletableFuture<Any?>
