/*
 * Carries a level-up's level, units earned, name and optional images.
 */
package app.levelup

data class GameLevelUpBundle(
    val level: Int,
    val units: Int,
    val name: String,
    val image: String?,
    val imageList: List<String>?
) : LevelUpBundle()
