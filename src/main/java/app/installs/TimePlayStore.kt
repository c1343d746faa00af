/*
 * Process-wide mutable slot for the SyroRenTracker, null until a caller assigns it.
 */
package app.installs

import app.session.SyroRenTracker

object TimePlayStore {
    var gameConfig: SyroRenTracker? = null

}
