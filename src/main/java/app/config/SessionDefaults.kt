/*
 * Holds one shared integer constant, zero, on an interface companion.
 */
package app.config

interface BandAid {
    companion object {
        val INITIAL_VALUE = 0
    }
}
