/*
 * Singleton holder of the shared TimePlay; every accessor returns either this object or its
 * current value, which may be null.
 */
package app.installs

import app.core.ValueHolder
import com.brinetia.timetracking.TimePlay

object GameHolderRegistry : ValueHolder<TimePlay>() {
    @JvmField val instance: GameHolderRegistry = this
    fun getInstance(): GameHolderRegistry = this
    val holder: GameHolderRegistry get() = this
    val listener: TimePlay? get() = value
    val timePlay: TimePlay? get() = value
}
