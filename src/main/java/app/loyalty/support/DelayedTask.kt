/*
 * Holds a task, a delay that defaults to 10000 ms, and a Handler; fn wraps the task and can be
 * reassigned.
 */
package app.loyalty.support

import android.os.Handler

open class DelayedTask constructor(val delayMillis: Long = 10000, task: () -> Unit) {

    var fn: () -> Unit = { task() }
    /**
     * Handler() binds to the constructing thread's Looper, so it must be created on a thread that
     * has one.
     */
    val handler = Handler()

}
