/*
 * Serializable base so level-up data can travel as an intent extra.
 */
package app.levelup

import java.io.Serializable

abstract class LevelUpBundle : Serializable
