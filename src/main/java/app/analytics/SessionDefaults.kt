/*
 * Exposes a shared default integer, zero, through the companion object.
 */
package app.analytics

interface SessionDefaults {

    companion object {

        val DEFAULT_VALUE = initialValue()

        private fun initialValue(): Int {
            return 0
        }

    }

}
