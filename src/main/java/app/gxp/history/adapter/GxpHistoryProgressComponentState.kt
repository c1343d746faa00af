/*
 * Values a GxpHistoryProgressComponent renders; all default to zero.
 */
package app.gxp.history.adapter

data class GxpHistoryProgressComponentState(
    val currentGXP: Int = 0,
    val goalGXP: Int = 0,
    val level: Int = 0,
    val unitsRewardedAtLevelUp: Int = 0
)
