/*
 * Turns the display-overlay and usage-access permission state into icons, tint colors and a styled
 * explanation message for a permissions sheet. Both flags are read once, when the object is
 * constructed, so a new instance is needed after the user changes a permission.
 * buildPermissionMessage picks a success or explanation string and fills its placeholders through
 * SpanFormatter. When any permission is missing, it also inserts the host app name, a learn-more
 * phrase and a clickable terms-of-use link.
 */
package app.permissions

import android.content.Context
import android.app.Activity
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.core.content.ContextCompat
import app.prefs.SpanFormatter
import app.util.logEvent
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.mixlist.TelvoLioWebActivity
import com.brinetia.loyaltyplaymixlist.data.Game
import com.brinetia.loyaltyplaymixlist.managers.PermissionsManager

class PermissionsDescriber(context: Context) {

    /**
     * Captured at construction and never refreshed.
     */
    internal val overlayGranted: Boolean = PermissionsManager.hasDisplayOverlay(context)
    internal val usageGranted: Boolean = PermissionsManager.hasUsageAccess(context)

    fun getOverlayIconRes(): Int {
        return if (overlayGranted) R.drawable.telvolio_circle_check_background
        else R.drawable.telvolio_circle_background_permissions
    }

    /**
     * The overlay branch returns the same drawable as the fallback, so the result depends only on
     * usageGranted.
     */
    fun getStatusIconRes(): Int {
        return if (usageGranted) R.drawable.telvolio_circle_check_background
        else if (overlayGranted) R.drawable.telvolio_circle_background_permissions
        else R.drawable.telvolio_circle_background_permissions
    }

    /**
     * Returns the accent color when at least one of the two permissions is granted, for example
     * overlay granted with usage denied.
     */
    fun getPermissionTint(context: Context): Int {
        return if (overlayGranted || usageGranted) TelvoLio.colors.accent
        else ContextCompat.getColor(context, R.color.telvolio_disabledPermission)
    }

    fun getPermissionColor(context: Context): Int {
        return if (usageGranted || overlayGranted) TelvoLio.colors.accent
        else ContextCompat.getColor(context, R.color.telvolio_disabledPermission)
    }

    fun buildPermissionMessage(context: Context, game: Game): SpannableStringBuilder {
        val allGranted = overlayGranted && usageGranted
        val baseMessage = context.getString(
            if (allGranted) R.string.telvolio_permissions_toggle_success
            else R.string.telvolio_permissions_toggle_explanation
        )
        val replacementText = context.getString(
            when {
                // The order of the branches matters: when both permissions are missing, the
                // overlay word is chosen. Example: overlay granted and usage denied gives the
                // explanation string with the usage word.
                allGranted -> R.string.telvolio_install_now_lower
                !overlayGranted -> R.string.telvolio_permissions_overlay_word
                else -> R.string.telvolio_permissions_usage_word
            }
        )

        if (allGranted) {
            // In the all-granted case, placeholder '2' takes game.shortTitle,
            // fillPlaceholderSpanned then adds the install-now text, and the method returns early
            // without a terms link.
            return SpannableStringBuilder(
                SpanFormatter.instance.fillPlaceholderSpanned(
                    SpanFormatter.instance.fillPlaceholderAt(baseMessage, game.shortTitle, '2'),
                    replacementText
                )
            )
        }

        // Only reached when a permission is missing. The host app name goes at placeholder '2' of
        // the explanation string.
        val withHostName = SpanFormatter.instance.insertSpan(
            SpannableStringBuilder(
                SpanFormatter.instance.fillPlaceholderSpanned(baseMessage, replacementText)
            ),
            TelvoLio.getHostAppName(context),
            atChar = '2'
        )
        // The learn-more phrase goes at placeholder '3' in the secondary text color.
        val withLearnMore = SpanFormatter.instance.insertSpan(
            withHostName,
            context.getString(R.string.telvolio_learn_more_in_our),
            color = TelvoLio.colors.secondaryText,
            atChar = '3'
        )
        // The terms-of-use text goes at placeholder '4' with an accent color and
        // TermsClickableSpan, so tapping it opens the terms screen.
        return SpanFormatter.instance.insertSpan(
            withLearnMore,
            context.getString(R.string.telvolio_terms_of_use),
            TermsClickableSpan(context),
            TelvoLio.colors.accent,
            false,
            '4'
        )
    }

    /**
     * Logs the tap and starts the terms web activity. The fade transition is applied only when the
     * context is an Activity.
     */
    private class TermsClickableSpan(val context: Context) : ClickableSpan() {
        override fun onClick(textView: View) {
            logEvent(context, "PERMISSIONS_SHEET_TERMS")
            context.startActivity(TelvoLioWebActivity.termsIntent(context))

            (context as? Activity)?.overridePendingTransition(
                R.anim.telvolio_fade_in,
                R.anim.telvolio_nothing
            )
        }

        override fun updateDrawState(ds: TextPaint) {
            // Because super is not called, ClickableSpan's default link color and underline are
            // not applied here.
            ds.isUnderlineText = false
        }
    }
}
