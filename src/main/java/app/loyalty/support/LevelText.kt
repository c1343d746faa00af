/*
 * Loads a string resource and fills its level placeholders with other localized strings.
 * localizeLevelText walks a fixed map from placeholder name to resource id and prefixes each name
 * with "::". replacePlaceholders then swaps the lower, cap and upper suffixed forms before the
 * bare form.
 */
package app.loyalty.support

import android.content.Context
import com.brinetia.telvolio.R
import java.util.Locale

object LevelText {

    private val levelPlaceholders = mapOf(
        "level_word" to R.string.telvolio_level,
        "level_exclamation" to R.string.telvolio_level_up,
        "level_games_phrase" to R.string.telvolio_level_up_games,
        "level_directions" to R.string.telvolio_level_up
    )

    fun localizeLevelText(context: Context, textId: Int): String {
        var localizedText = context.getString(textId)

        // Two keys map to the same telvolio_level_up string.
        for (kvp in levelPlaceholders) {
            val fullLevelPlaceholder = "::" + kvp.key
            // The replacement is read through the given context on every call, so it follows that
            // context's locale.
            val levelTextReplacement = context.getString(kvp.value)

            localizedText = replacePlaceholders(localizedText, fullLevelPlaceholder, levelTextReplacement)
        }

        return localizedText
    }

    /**
     * If telvolio_level is "level", "::level_word_cap 5" becomes "Level 5".
     */
    private fun replacePlaceholders(text: String, placeholder: String, replacement: String): String {
        var newText = text
        // Suffixed forms must go first: replacing the bare placeholder first would turn
        // "::level_word_cap" into the replacement followed by a literal "_cap".
        newText = newText.replace(placeholder + "_lower", replacement.lowercase(Locale.getDefault()))
        // capitalize changes only the first character, so "level" becomes "Level" while the rest
        // keeps its case.
        newText = newText.replace(placeholder + "_cap", replacement.capitalize(Locale.getDefault()))
        newText = newText.replace(placeholder + "_upper", replacement.uppercase(Locale.getDefault()))
        newText = newText.replace(placeholder, replacement)

        return newText
    }
}
