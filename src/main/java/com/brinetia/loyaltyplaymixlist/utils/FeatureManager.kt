/*
 * Keeps the flag sets the app reads and swaps them on update. A new set is first staged and
 * stored, and it becomes active only when applyUpdatedFeatures runs, except for a null payload,
 * which takes effect at once. getFeature reads the active set and falls back to the sign-up set.
 * It never returns null: a missing name yields a disabled flag. Both sets are written to
 * PrefsStore as Gson JSON, so callers must pass a Context on every update.
 */
package com.brinetia.loyaltyplaymixlist.utils

import android.content.Context
import app.prefs.PrefsStore
import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject

object FeatureManager {
    private const val FEATURE_KEY = "feature_key_v2"
    private const val SIGN_UP_FEATURES = "sign_up_features"
    private const val FEATURE_UPDATED_KEY = "feature_updated_key_v2"

    /**
     * Active set read by getFeature. It is replaced as a whole on update and never merged.
     */
    private var mFeatures = Features(null)
    /**
     * Staged set. It only reaches mFeatures through applyUpdatedFeatures or a null update.
     */
    private var mUpdatedFeatures = Features(null)
    private var mSignUpFeatures = Features(null)

    const val AGE_GENDER = "age_gender"

    fun getFeature(name: String): Feature {
        // The active set wins over the sign-up set. A name found in neither gives a disabled
        // Feature with empty params.
        val feature = mFeatures.featureMap[name] ?: mSignUpFeatures.featureMap[name]
            ?: return Feature(name, false, JSONObject())

        // Hands out a copy of the params rebuilt from their JSON text
        val paramsString: String? = feature.params.toString()
        val params = if (paramsString == null) {
            JSONObject()
        } else {
            // Unparseable text falls back to empty params, so callers never see an exception here.
            try {
                JSONObject(paramsString)
            } catch (e: JSONException) {
                JSONObject()
            }
        }
        return Feature(name, feature.enabled, params)

    }

    fun updateFeatures(context: Context, jsonFeatures: JSONObject?) {
        mUpdatedFeatures = Features(jsonFeatures)
        // A null payload builds an empty set and applies it at once, so every later lookup in
        // mFeatures misses.
        if (jsonFeatures == null) {
            mFeatures = mUpdatedFeatures
            PrefsStore.putString(
                context,
                FEATURE_KEY,
                Gson().toJson(mUpdatedFeatures)
            )
        }
        // The staged set is stored on every call, null or not.
        PrefsStore.putString(context, FEATURE_UPDATED_KEY, Gson().toJson(mUpdatedFeatures))
    }

    fun applyUpdatedFeatures(context: Context) {
        mFeatures = mUpdatedFeatures
        PrefsStore.putString(context, FEATURE_KEY, Gson().toJson(mUpdatedFeatures))
    }
}
