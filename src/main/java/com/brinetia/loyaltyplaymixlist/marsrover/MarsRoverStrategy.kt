/*
 * Decides whether MarsRoverManager may run its native checks at all.
 */
package com.brinetia.loyaltyplaymixlist.marsrover

abstract class MarsRoverStrategy {
    abstract fun isBlocked(): Boolean
}
