package app.image2

/**
 * Invoke the function provided to the ActionCallbackHolder.
 */
class InvokeRunnable(private val callback: ActionCallbackHolder): Runnable {
    /**
     * Lets the holder's action be passed wherever a Runnable is expected.
     */
    override fun run() {
        callback.action.invoke()
    }
}
