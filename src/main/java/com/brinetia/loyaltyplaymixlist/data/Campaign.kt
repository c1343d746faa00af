/*
 * Holds one campaign read from a JSON object and uses it to adjust a unit multiplier while its
 * start-to-end window covers the current time. The constructor reads every field once.
 * applyMultiplier, isActive and timeLeft then use those stored values and compare them with the
 * current clock.
 */
package com.brinetia.loyaltyplaymixlist.data

import com.brinetia.loyaltyplaymixlist.utils.JSONParser
import java.io.Serializable
import kotlin.math.floor
import org.json.JSONObject

class Campaign(jsonCampaign: JSONObject, val isGlobal: Boolean): Serializable {

	companion object

	val campId: String
	private val campTitle: String
	private val campExplanation: String
	private val type: String
	private val start: Long
	private val end: Long
	private val mod: Double

	init {
		campId = JSONParser.getString(jsonCampaign, "camp_id")
		campTitle = JSONParser.getString(jsonCampaign, "title")
		campExplanation = JSONParser.getString(jsonCampaign, "explanation")
		type = JSONParser.getString(jsonCampaign, "type")
		start = JSONParser.getLong(jsonCampaign, "start", 0L)
		end = JSONParser.getLong(jsonCampaign, "end", 0L)
		mod = JSONParser.getDouble(jsonCampaign, "mod")
	}

	fun applyMultiplier(multiplier: Double): Double {
		var adjusted = multiplier
		when(type) {
			"unit_x" -> adjusted *= mod
			"unit_plus" -> adjusted += mod
			"unit_set" -> adjusted = mod
		}
		// Rounds down to a multiple of 0.5. For example, a multiplier of 1.0 with type unit_x and
		// mod 1.7 gives 1.7, then floor(3.4) / 2 = 1.5. An unknown type leaves the multiplier as
		// it was, but it is still rounded.
		return floor(adjusted * 2.0) / 2.0
	}

	val isActive: Boolean get() {
		val currentTime = System.currentTimeMillis()
		// Both ends are inclusive. When end is missing it defaults to 0, so the campaign is never
		// active.
		return (start <= currentTime && end >= currentTime)
	}

	val timeLeft: Long get() {
		val currentTime = System.currentTimeMillis()
		// The result turns negative once end has passed.
		return end - currentTime
	}
}
