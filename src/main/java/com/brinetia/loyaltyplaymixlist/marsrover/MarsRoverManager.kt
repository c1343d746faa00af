/*
 * Combines the native MarsRover checks into one integer bitmask, gated by a MarsRoverStrategy that
 * must be set beforehand through setStrategy.
 */
package com.brinetia.loyaltyplaymixlist.marsrover

object MarsRoverManager {
    @JvmField val instance: MarsRoverManager = this


    internal const val ROOT_CHECK_COOLDOWN = 1_000 * 60 * 60 * 24
    private const val ONLY_BUSYBOX_FAIL = 1 shl 8

    /**
     * Stays null until setStrategy is called, and while null getMoveBits returns 0 without
     * touching the native library.
     */
    internal var strategy : MarsRoverStrategy? = null


    fun setStrategy(strategy: MarsRoverStrategy) {
        this.strategy = strategy
    }

    @JvmStatic
    internal fun getMoveBits(manager: MarsRoverManager): Int {

        // Returns 0 when the library cannot load, no strategy is set, or the strategy reports
        // blocked, so a result of 0 can mean either nothing detected or not checked.
        if (!MarsRover.ensureLoaded() || strategy == null || strategy!!.isBlocked()) {
            return 0
        }

        // Each detected move sets the bit at its index
        var moveBits = 0
        for (index in MarsRover.getMoveIndices()) {
            val moveDetected = when (index) {
                0 -> MarsRover.getMove1()
                1 -> MarsRover.getMove2()
                2 -> MarsRover.getMove3()
                3 -> MarsRover.getMove4()
                4 -> MarsRover.getMove5()
                5 -> MarsRover.getMove6()
                6 -> MarsRover.getMove7()
                7 -> MarsRover.getMove8()
                8 -> MarsRover.getMove9()
                9 -> MarsRover.getMove10()
                10 -> MarsRover.getMove11()
                11 -> MarsRover.getMove12()
                12 -> MarsRover.getMove13()
                else -> false
            }
            if (moveDetected) {
                // Sets bit index for each true result: for example, getMove1 and getMove4 true
                // gives 1 + 8 = 9. Addition acts like OR here because each index appears once in
                // the list.
                moveBits += 1 shl index
            }
        }
        return moveBits
    }

}
