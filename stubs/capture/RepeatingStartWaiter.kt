// Stand-in for the camera library's wait for the repeating request to start.
package capture

import futureadapter.FutureCompleter

class RepeatingStartWaiter {
    var completer: FutureCompleter? = null
}
