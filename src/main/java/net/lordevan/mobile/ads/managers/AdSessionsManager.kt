/*
 * Keeps the ad sessions started in this app process. A sessionable zone's session starts when one
 * of its ads loads, and while it runs no ad of that zone is loaded again.
 */
package net.lordevan.mobile.ads.managers

object AdSessionsManager {
    private val startedSessions = mutableSetOf<String>()

    fun getSessionIdsFor(zoneId: String): List<String> = listOf(zoneId)

    fun areSessionsSatisfiedFor(sessionIds: List<String>): Boolean = sessionIds.none { it in startedSessions }

    fun startSessionsFor(sessionIds: List<String>) {
        startedSessions.addAll(sessionIds)
    }
}
