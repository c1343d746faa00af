/*
 * Holds one named flag, whether it is on, and its JSON parameters.
 */
package com.brinetia.loyaltyplaymixlist.utils

import org.json.JSONObject

class Feature(private val name: String, val enabled: Boolean, val params: JSONObject)
