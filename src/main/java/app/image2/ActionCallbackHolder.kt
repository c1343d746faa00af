/*
 * Exposes one no-argument callback that an implementer supplies as a property.
 */
package app.image2

/**
 * Holds the action that InvokeRunnable runs.
 */
interface ActionCallbackHolder {
    val action: () -> Unit
}
