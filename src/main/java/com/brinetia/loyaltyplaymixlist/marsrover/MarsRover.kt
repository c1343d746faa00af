/*
 * Loads a native library on demand and exposes thirteen native boolean queries, getMove1 through
 * getMove13, along with the list of indices 0 to 12 that MarsRoverManager maps onto them. Callers
 * must get true from ensureLoaded before calling any external getter, because under JNI the native
 * bodies exist only once the library is loaded.
 */
package com.brinetia.loyaltyplaymixlist.marsrover

object MarsRover {

    private const val LIB_NAME = "loyaltyplaymixlist-mars-rover"

    /**
     * Set to true only after a successful load, so a failed load is attempted again on the next
     * ensureLoaded call.
     */
    private var isLoaded: Boolean = false

    private const val move1 = false
    private const val move2 = false
    private const val move3 = false
    private const val move4 = false
    private const val move5 = false
    private const val move6 = false
    private const val move7 = false
    private const val move8 = false
    private const val move9 = false
    private const val move10 = false
    private const val move11 = false
    private const val move12 = false
    private const val move13 = false

    internal fun ensureLoaded(): Boolean {
        if (isLoaded) return true

        try {
            System.loadLibrary(LIB_NAME)
            isLoaded = true
        } catch (error: UnsatisfiedLinkError) {
            // Library unavailable, report it as not loaded
        }
        // Returns false while the library cannot be found, and callers skip the native getters in
        // that case.
        return isLoaded
    }

    external fun getMove1(): Boolean
    external fun getMove2(): Boolean
    external fun getMove3(): Boolean
    external fun getMove4(): Boolean
    external fun getMove5(): Boolean
    external fun getMove6(): Boolean
    external fun getMove7(): Boolean
    external fun getMove8(): Boolean
    external fun getMove9(): Boolean
    external fun getMove10(): Boolean
    external fun getMove11(): Boolean
    external fun getMove12(): Boolean
    external fun getMove13(): Boolean

    /**
     * Each index is the getter's number minus one, and MarsRoverManager uses it as the bit
     * position for that getter's result.
     */
    internal fun getMoveIndices(): List<Int> {
        return listOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12)
    }

}
