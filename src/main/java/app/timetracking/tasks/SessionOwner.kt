/*
 * Implementers hand a task the TimeService instance it belongs to.
 */
package app.timetracking.tasks

import com.brinetia.timetracking.services.TimeService

/**
 * The part of TimeService that owns the play session a task works on.
 */
interface SessionOwner {
    fun getService(): TimeService
}
