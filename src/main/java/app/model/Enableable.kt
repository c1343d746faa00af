/*
 * Marks a serializable object that reports whether it is enabled.
 */
package app.model

import java.io.Serializable

interface Enableable : Serializable {
    fun isEnabled(): Boolean
}
