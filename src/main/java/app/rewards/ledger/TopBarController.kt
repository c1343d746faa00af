/*
 * Declares the two calls a top bar implementation answers: refresh and onDestroy.
 */
package app.rewards.ledger

interface TopBarController {
    fun refresh()
    fun onDestroy()
}
