package com.brinetia.loyaltyplaymixlist.utils

interface Timer{
    /**
     * The empty companion lets extensions be declared on Timer.Companion.
     */
    companion object
}
