/*
 * Maps the default locale's language to a supported code and formats numbers with a lazily
 * created, reused NumberFormat.
 */
package app.util2

import java.text.NumberFormat
import java.util.Locale

/**
 * A utility class that abstracts locale and language
 */
object LocaleUtil {

    private val supportedLocales = listOf("en", "de", "ko", "fr")

    fun getSupportedLanguage(): String {
        val currentLocale = Locale.getDefault()
        return when (currentLocale.language) {
            // Any other language falls back to "en"; for example, Spanish gives "en".
            Locale("de").language -> "de"
            Locale("fr").language -> "fr"
            Locale("ko").language -> "ko"
            else -> "en"
        }
    }

    private var numberFormat: NumberFormat? = null

    @JvmStatic
    fun formatNumber(number: Number): String {
        // Created on the first call and then cached, so a later change of default locale is not
        // picked up.
        val numberFormat: NumberFormat = numberFormat ?: (NumberFormat.getInstance())
        this.numberFormat = numberFormat
        return numberFormat.format(number)
    }

}
