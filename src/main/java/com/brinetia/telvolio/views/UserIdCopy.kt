/*
 * Shows the stored user's uid with copy controls, a title and a body whose wording switches
 * between a privacy version and a support version. Construction inflates the layout and looks up
 * the child views, and then the init block calls applyColors. applyColors colours the views from
 * TelvoLio.colors. When UserProfileUpdater returns a user, it also wires the positive button and
 * binds the uid. The button and the icon both end in copyUid. Title and body text are set only
 * through updateUrl.
 */
package com.brinetia.telvolio.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.DrawableCompat
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.user.User
import com.brinetia.telvolio.views.pressable.RoundButton
import com.brinetia.telvolio.views.text.TelvoLioTextView
import app.util.copyTextToClipboard
import app.util.createDrawable
import app.util.logEvent
import app.image2.ImageLoader
import user.profile.UserProfileUpdater

class UserIdCopy @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = NO_VALUE
) : ConstraintLayout(context, attrs, defStyle) {

    companion object {
        private const val NO_VALUE = 0
    }
    /**
     * setUpTextViews compares this to the privacy url to pick the wording. Starting from the
     * support url means the support text is used until updateUrl passes the privacy url.
     */
    private var supportUrl: String = context.getString(R.string.telvolio_support_url)

    /**
     * With a non-null root and attachToRoot true, inflate returns the root, so this is the
     * component itself and its background covers the whole view.
     */
    private val rootView = LayoutInflater.from(context)
        .inflate(R.layout.telvolio_component_uid_copy, this, true)

    private val titleLine = rootView.findViewById<View>(R.id.telvolio_uid_copy_title_line)
    private val body: TelvoLioTextView = rootView.findViewById(R.id.telvolio_uid_copy_body)
    private val contentsLine =
        rootView.findViewById<View>(R.id.telvolio_uid_copy_contents_line)
    private val positiveButton: RoundButton =
        rootView.findViewById(R.id.telvolio_uid_copy_positive)
    private val title: TelvoLioTextView = rootView.findViewById(R.id.telvolio_uid_copy_title)

    private val codeText: TelvoLioTextView = rootView.findViewById(R.id.telvolio_copy_text_code)
    private val copyIcon: ImageView = rootView.findViewById(R.id.telvolio_copy_text_icon)
    private val buttonContainer: ConstraintLayout =
        rootView.findViewById(R.id.telvolio_copy_text_button)

    // Runs after the views above have been looked up
    init {
        // With no stored user, only colours are applied, and both copy controls stay without click
        // listeners.
        applyColors(context)
    }

    private fun setUpButtons(user: User) {
        positiveButton.setOnClickListener { copyUid(user) }
    }

    private fun setUpTextViews(context: Context) {
        // If updateUrl passes the privacy url, the body names the privacy email and officer in
        // bold and colours the email. Any other url gives the support email and team instead.
        if (supportUrl == context.getString(R.string.telvolio_privacy_url)) {
            body.text = context.getString(R.string.telvolio_uid_copy_privacy_body)
            body.setBoldParts(
                listOf(
                    context.getString(R.string.telvolio_uid_copy_privacy_email),
                    context.getString(R.string.telvolio_uid_copy_privacy_officer)
                )
            )
            body.setColoredText(
                context.getString(R.string.telvolio_uid_copy_privacy_email),
                TelvoLio.colors.buttonBackground
            )
        } else {
            body.text = context.getString(R.string.telvolio_uid_copy_support_body)
            body.setBoldParts(
                listOf(
                    context.getString(R.string.telvolio_uid_copy_support_email),
                    context.getString(R.string.telvolio_uid_copy_support_team)
                )
            )
            body.setColoredText(
                context.getString(R.string.telvolio_uid_copy_support_email),
                TelvoLio.colors.buttonBackground
            )
        }
        title.text = context.getString(R.string.telvolio_uid_copy_title)
        // The only bold part is the full title string, so the whole title is bold.
        title.setBoldParts(
            listOf(
                context.getString(R.string.telvolio_uid_copy_title),
            )
        )
    }

    fun updateUrl(context: Context, url: String) {
        supportUrl = url
        setUpTextViews(context)
    }
    /**
     * Uses the same test as setUpTextViews but leaves supportUrl and the texts unchanged.
     */
    fun isPrivacyUrl(context: Context, url: String) =
        url == context.getString(R.string.telvolio_privacy_url)

    /**
     * Can be called again to re-theme the view. Each call fetches the user again and sets new
     * listeners, which replace the earlier ones.
     */
    fun applyColors(context: Context) {
        rootView.setBackgroundColor(TelvoLio.colors.background)
        titleLine.setBackgroundColor(TelvoLio.colors.divider)
        body.setTextColor(TelvoLio.colors.primaryText)
        title.setTextColor(TelvoLio.colors.primaryText)
        contentsLine.setBackgroundColor(TelvoLio.colors.divider)

        val user = UserProfileUpdater.instance.getUser(context) ?: return
        setUpButtons(user)
        bindUser(context, user)
    }

    fun bindUser(context: Context, user: User) {
        ImageLoader.instance.loadUrl(copyIcon, "CopyIcon")
        val background = createDrawable(context, R.drawable.telvolio_background_thin_border_10dp)
        // If no drawable is created, the container keeps whatever background it already had.
        if (background != null) {
            DrawableCompat.setTint(background, TelvoLio.colors.divider)
            buttonContainer.background = background
        }
        codeText.text = user.uid
        codeText.setTextColor(TelvoLio.colors.secondaryText)
        codeText.isClickable = true
        // Raises the icon above its siblings so it draws on top and gets the taps.
        copyIcon.bringToFront()
        copyIcon.setOnClickListener {
            copyUid(user)
        }
    }

    /**
     * Works from the view's own context and copies only the uid of the user it was given.
     */
    fun copyUid(localUser: User){
        context.logEvent("COPY_UID")
        val label = context.getString(R.string.telvolio_user_id_clipboard_label)
        copyTextToClipboard(context, label, localUser.uid)

        Toast.makeText(
            context,
            R.string.telvolio_root_detected_user_id_copied, Toast.LENGTH_SHORT
        ).show()
    }
}
