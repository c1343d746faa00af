/*
 * Declares a timer contract whose unlock-cancel call does nothing by default.
 */
package com.brinetia.loyaltyplaymixlist.utils

interface Timer{
    fun cancelUnlockTimer() {}

    companion object
}
