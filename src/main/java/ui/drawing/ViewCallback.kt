/*
 * Implementers expose a mutable, nullable ServiceHolder that other code can set or clear.
 */
package ui.drawing

import app.network.loyalty.ServiceHolder

/**
 * A view that can hold a callback.
 */
interface ViewCallback {
    var callback: ServiceHolder?
}
