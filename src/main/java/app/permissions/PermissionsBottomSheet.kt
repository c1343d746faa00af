/*
 * Shows a two-step permission sheet for a game, overlay first and usage access second, with an
 * install button that is styled as normal only once both are granted. onViewCreated binds the
 * install button and attaches the toggle listeners once. Each onResume builds a new
 * PermissionsDescriber and redraws rows, toggles, message and button from it, so coming back from
 * the settings screens the toggles open shows the current grants. The toggle listeners pass the
 * work to PermissionHelper, which starts a service and then opens the matching system settings
 * page.
 */
package app.permissions

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import app.util.createTintedDrawable
import app.util.logEvent
import app.image2.ImageLoader
import app.sheets.BaseBottomSheetDialog
import com.bumptech.glide.request.RequestOptions
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.gamedetails.gameinfo.GameDetailsButton
import com.brinetia.telvolio.views.pressable.ShrinkableButton
import com.brinetia.telvolio.views.text.TelvoLioTextView
import com.brinetia.loyaltyplaymixlist.data.Game

/**
 * Bottom sheet that lets the user grant the overlay and usage access permissions
 * needed for [game], with an embedded [GameDetailsButton] to install it. The defaults give the
 * no-argument constructor that the system rebuilds the sheet with; such a sheet has no web view
 * and closes itself.
 */
internal class PermissionsBottomSheet(
    private val game: Game = Game(),
    private val listId: String = "",
    private val webView: WebView? = null
) : BaseBottomSheetDialog() {

    override val layoutResId: Int = R.layout.telvolio_bottom_sheet_permissions

    /**
     * Needs the view to exist, because requireView throws before onViewCreated. onResume reapplies
     * it each time, so colors always come from TelvoLio.colors at that moment.
     */
    fun applyThemeColors() = requireView().run {
        findViewById<TelvoLioTextView>(R.id.bottom_sheet_permissions_title)
            .setTextColor(TelvoLio.colors.primaryText)
        findViewById<View>(R.id.bottom_sheet_permissions_title_divider)
            .setBackgroundColor(TelvoLio.colors.divider)

        findViewById<TelvoLioTextView>(R.id.bottom_sheet_permissions_overlay_title)
            .setTextColor(TelvoLio.colors.primaryText)
        findViewById<TelvoLioTextView>(R.id.bottom_sheet_permissions_overlay_description)
            .setTextColor(TelvoLio.colors.secondaryText)
        findViewById<TelvoLioTextView>(R.id.bottom_sheet_permissions_usage_title)
            .setTextColor(TelvoLio.colors.primaryText)
        findViewById<TelvoLioTextView>(R.id.bottom_sheet_permissions_usage_description)
            .setTextColor(TelvoLio.colors.secondaryText)
        findViewById<View>(R.id.bottom_sheet_permissions_divider)
            .setBackgroundColor(TelvoLio.colors.divider)
        findViewById<TelvoLioTextView>(R.id.bottom_sheet_permissions_explanation)
            .setTextColor(TelvoLio.colors.secondaryText)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Disabling the install button here means it cannot be pressed while the sheet is paused, for
     * example while a settings screen opened by a toggle covers it.
     */
    override fun onPause() {
        super.onPause()
        requireView()
            .findViewById<GameDetailsButton>(R.id.bottom_sheet_permissions_install_button)
            .isEnabled = false
    }

    override fun onResume() {
        super.onResume()

        // The button is disabled before anything else, so if the early return below is taken it
        // stays disabled.
        requireView()
            .findViewById<GameDetailsButton>(R.id.bottom_sheet_permissions_install_button)
            .isEnabled = false

        val context = context ?: return
        // A new describer on each resume takes the grant state as it is now, not as it was when
        // the sheet was created.
        val describer = PermissionsDescriber(context)
        applyThemeColors()

        val icon = TelvoLio.getHostAppIcon(context)

        // Host app icon and overlay status
        requireView()
            .findViewById<ImageView>(R.id.bottom_sheet_permissions_overlay_game_image)
            .setImageDrawable(icon)
        requireView()
            .findViewById<ImageView>(R.id.bottom_sheet_permissions_usage_game_image)
            .setImageDrawable(icon)

        requireView()
            .findViewById<View>(R.id.bottom_sheet_permissions_number_connector)
            .setBackgroundColor(describer.getPermissionColor(context))

        requireView().findViewById<TelvoLioTextView>(
            R.id.bottom_sheet_permissions_overlay_number
        ).background = context.createTintedDrawable(
            describer.getOverlayIconRes(), TelvoLio.colors.accent
        )
        // A granted step shows no number. For example, with overlay granted the overlay badge text
        // is "" while the usage badge still reads "2" until usage access is granted too.
        requireView().findViewById<TelvoLioTextView>(
            R.id.bottom_sheet_permissions_overlay_number
        ).text = if (describer.overlayGranted) "" else "1"
        // The overlay row is dimmed only while overlay is granted and usage is not, so the usage
        // row stands out as the next step. With both granted or with neither granted, the overlay
        // row stays at full opacity.
        requireView().findViewById<ConstraintLayout>(
            R.id.bottom_sheet_permissions_overlay_container
        ).alpha = if (describer.overlayGranted && !describer.usageGranted) 0.5f else 1.0f
        requireView().findViewById<TelvoLioTextView>(
            R.id.bottom_sheet_permissions_overlay_description
        ).visibility = if (describer.overlayGranted) View.GONE else View.VISIBLE
        // Once the overlay is granted, its toggle stops taking clicks, so the overlay request
        // cannot be started again from this sheet.
        requireView().findViewById<ShrinkableButton>(
            R.id.bottom_sheet_permissions_overlay_toggle
        ).isClickable = !describer.overlayGranted

        // The toggle image is sized from 43 by 27 dp to pixels through the screen density and
        // truncated by toInt. At density 2.75 that gives 118 by 74 px. The loaded drawable is set
        // as the toggle's background in the callback.
        ImageLoader.instance.loadDrawable(
            context,
            ImageLoader.instance.drawableUrl(if (describer.overlayGranted) "toggle_active" else "toggle_inactive"),
            requireView().findViewById<ShrinkableButton>(R.id.bottom_sheet_permissions_overlay_toggle),
            RequestOptions().override(
                (43f * context.resources.displayMetrics.density).toInt(),
                (27f * context.resources.displayMetrics.density).toInt()),
            { drawable ->
                requireView()
                    .findViewById<ShrinkableButton>(R.id.bottom_sheet_permissions_overlay_toggle)
                    .background = drawable
            })

        // Usage icon and status
        requireView().findViewById<TelvoLioTextView>(
            R.id.bottom_sheet_permissions_usage_number
        ).background = context.createTintedDrawable(
            describer.getStatusIconRes(),
            describer.getPermissionTint(context))
        requireView().findViewById<TelvoLioTextView>(
            R.id.bottom_sheet_permissions_usage_number
        ).text = if (describer.usageGranted) "" else "2"
        // The usage row stays at half opacity until the overlay is granted, which shows that step
        // two is not yet open.
        requireView().findViewById<ConstraintLayout>(
            R.id.bottom_sheet_permissions_usage_container
        ).alpha = if (describer.overlayGranted) 1.0f else 0.5f
        requireView().findViewById<TelvoLioTextView>(
            R.id.bottom_sheet_permissions_usage_description
        ).visibility = if (
            describer.overlayGranted && !describer.usageGranted
        ) View.VISIBLE else View.GONE
        // The usage toggle can be clicked only when overlay is granted and usage is not. With
        // neither granted it ignores clicks, which enforces the overlay-then-usage order.
        requireView().findViewById<ShrinkableButton>(
            R.id.bottom_sheet_permissions_usage_toggle
        ).isClickable = describer.overlayGranted && !describer.usageGranted

        ImageLoader.instance.loadDrawable(
            context,
            ImageLoader.instance.drawableUrl(if (describer.usageGranted) "toggle_active" else "toggle_inactive"),
            requireView().findViewById<ShrinkableButton>(R.id.bottom_sheet_permissions_usage_toggle),
            RequestOptions().override(
                (43f * context.resources.displayMetrics.density).toInt(),
                (27f * context.resources.displayMetrics.density).toInt()),
            { drawable ->
                requireView()
                    .findViewById<ShrinkableButton>(R.id.bottom_sheet_permissions_usage_toggle)
                    .background = drawable
            })

        // Message
        requireView()
            .findViewById<TelvoLioTextView>(R.id.bottom_sheet_permissions_explanation)
            .text = describer.buildPermissionMessage(context, game)
        // LinkMovementMethod lets the user tap any link spans in the built message. Without it the
        // links would show but would not respond.
        requireView()
            .findViewById<TelvoLioTextView>(R.id.bottom_sheet_permissions_explanation)
            .movementMethod = LinkMovementMethod.getInstance()

        // Install button
        if (describer.usageGranted && describer.overlayGranted) {
            // The normal state is applied only when both permissions are granted. In any other
            // case the disabled state is applied.
            requireView()
                .findViewById<GameDetailsButton>(R.id.bottom_sheet_permissions_install_button)
                .applyNormalState()
        } else {
            requireView()
                .findViewById<GameDetailsButton>(R.id.bottom_sheet_permissions_install_button)
                .applyDisabledState()
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a web view the install button cannot be bound. This is the case for a sheet
        // built through the default constructor, so the sheet closes itself and the rest of the
        // setup is skipped.
        if (webView == null) {
            dismiss()
            return
        }
        requireView()
            .findViewById<GameDetailsButton>(R.id.bottom_sheet_permissions_install_button)
            .bind(game, listId, webView, null, true)
        // When the install button finishes, the sheet dismisses itself.
        requireView()
            .findViewById<GameDetailsButton>(R.id.bottom_sheet_permissions_install_button)
            .onFinish = { dismiss() }

        // If the fragment has no activity, the toggles get no click listeners and their clicks do
        // nothing.
        val activity = activity ?: return
        requireView()
            .findViewById<ShrinkableButton>(R.id.bottom_sheet_permissions_overlay_toggle)
            .setOnClickListener(OverlayToggleListener(activity, this))
        requireView()
            .findViewById<ShrinkableButton>(R.id.bottom_sheet_permissions_usage_toggle)
            .setOnClickListener(UsageToggleListener(activity, this))
    }

    /**
     * Each click logs an event and then asks PermissionHelper for usage access. The helper starts
     * UsageAccessService and opens the usage access settings, scoped to this package from API 29.
     * It adds the game to the service intent only when the activity is a GameDetails.
     */
    class UsageToggleListener(
        private val activity: FragmentActivity,
        private val sheet: PermissionsBottomSheet
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            activity.logEvent("PERMISSIONS_SHEET_USAGE_TOGGLE")
            PermissionHelper.requestUsageAccess(activity, sheet.game)
        }
    }

    /**
     * Each click logs an event and then asks PermissionHelper for the overlay permission. Below
     * API 23 the helper returns at once. On API 26 and 27 it replaces any earlier app-ops listener
     * before opening the overlay settings for this package.
     */
    class OverlayToggleListener(
        private val activity: FragmentActivity,
        private val sheet: PermissionsBottomSheet
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            activity.logEvent("PERMISSIONS_SHEET_OVERLAY_TOGGLE")
            PermissionHelper.requestOverlayPermission(activity, sheet.game)
        }
    }

}
