/*
 * Holds a failure counter for a pid and oid pair, starting at 2 and stamped with the creation
 * time.
 */
package com.brinetia.timetracking.models

class ClickFail(private val pid: String, private val oid: String) {
    private var time: Long
    private var count: Int
    fun registerFail() {
        // Each failure lowers count by one with no floor, so it goes 2, 1, 0, then -1.
        count--
        time = System.currentTimeMillis()
    }

    fun getCount(): Int {
        return count
    }

    fun getOid(): String {
        return oid
    }

    fun getPid(): String {
        return pid
    }

    fun getTime(): Long {
        return time
    }

    init {
        time = System.currentTimeMillis()
        count = 2
    }
}
