/*
 * Adapts a Kotlin function to Runnable so APIs that take a Runnable can run it.
 */
package app.loyalty.support

class FunctionRunnable(private val function: () -> Unit): Runnable {
    override fun run() {
        function()
    }
}
