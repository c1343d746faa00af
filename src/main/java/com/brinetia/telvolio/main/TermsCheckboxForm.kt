/*
 * A consent form view that inflates its own layout and fills in the agreement rows with asterisked
 * text. The "agree all" checkbox gets a TermsCheckboxCallback tied to this form. setAllChecked
 * updates that checkbox and then reports the state through onComplete, so onComplete must be
 * assigned before any toggle. Otherwise the lateinit read throws
 * UninitializedPropertyAccessException. setupMoreSheets is a separate step that needs an activity.
 * It makes each "more" link open a WebViewSheet for the matching document.
 */
package com.brinetia.telvolio.main

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import app.analytics.AnalyticsHolder
import app.util.logEvent
import app.prefs.OneTimeClickListener
import app.telvolio.launch.TelvoLioBaseActivity
import app.agegender.TermsCheckboxCallback
import app.sheets.WebViewSheet
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.mixlist.TelvoLioWebActivity
import com.brinetia.telvolio.views.text.TelvoLioBulletPoint
import com.brinetia.telvolio.views.text.TelvoLioCheckbox
import com.brinetia.telvolio.views.text.TelvoLioTextView

class TermsCheckboxForm : ConstraintLayout {
    /**
     * Receives the new "agree all" state each time setAllChecked runs; it is not set anywhere in
     * this class.
     */
    lateinit var onComplete: (Boolean) -> Unit
    lateinit var agreeAllCheckbox: TelvoLioCheckbox
    lateinit var agreeTermsBulletPoint: TelvoLioBulletPoint
    lateinit var agreePrivacyBulletPoint: TelvoLioBulletPoint
    lateinit var agreeCollectionPersonalBulletPoint: TelvoLioBulletPoint
    lateinit var agreeCollectionMobileBulletPoint: TelvoLioBulletPoint
    lateinit var collectionMobileSub: TelvoLioTextView
    lateinit var agreeAgeBulletPoint: TelvoLioBulletPoint

    /**
     * Every constructor calls initViews, so the child views and lateinit fields are ready whether
     * the form is built in code or inflated from XML.
     */
    constructor(context: Context) : super(context) {
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initViews(context)
    }

    /**
     * Not called by the constructors, so the "more" links stay inert until an owner passes an
     * activity. The terms and privacy sheets get URLs built by TelvoLioWebActivity. The two
     * consent sheets share the "consent" URL and differ only by anchor.
     */
    fun setupMoreSheets(activity: TelvoLioBaseActivity) {
        findViewById<TelvoLioTextView>(R.id.telvolio_terms_brinetia_tos_more).also {
            it.setTextColor(TelvoLio.colors.accent)
            it.setOnClickListener(
                OneTimeClickListener {
                    context.logEvent("TERMS_MORE_CLICK")
                    val url = TelvoLioWebActivity.termsUrl(activity)
                    // The sheet titles are fixed English strings rather than string resources.
                    val sheet = WebViewSheet().also {
                        it.title = "Terms of Use"
                        it.url = url
                    }
                    sheet.show(activity)
                }
            )
        }

        findViewById<TelvoLioTextView>(R.id.telvolio_terms_brinetia_privacy_more).also {
            it.setTextColor(TelvoLio.colors.accent)
            it.setOnClickListener(
                OneTimeClickListener {
                    context.logEvent("PRIVACY_MORE_CLICK")
                    val url = TelvoLioWebActivity.privacyUrl(activity)
                    val sheet = WebViewSheet().also {
                        it.title = "Privacy Policy"
                        it.url = url
                    }
                    sheet.show(activity)
                }
            )
        }

        findViewById<TelvoLioTextView>(R.id.telvolio_terms_collection_personal_more).also {
            it.setTextColor(TelvoLio.colors.accent)
            it.setOnClickListener(
                OneTimeClickListener {
                    context.logEvent("COLLECTION_PERSONAL_MORE_CLICK")
                    val sheet = WebViewSheet().also {
                        it.title = "Consent Form"
                        it.url = "consent"
                        // The anchor selects the section of the consent page: "personal" here,
                        // "mobile" in the next handler.
                        it.anchor = "personal"
                        it.localized = true
                    }
                    sheet.show(activity)
                }
            )
        }

        findViewById<TelvoLioTextView>(R.id.telvolio_terms_collection_mobile_more).also {
            it.setTextColor(TelvoLio.colors.accent)
            it.setOnClickListener(
                OneTimeClickListener {
                    context.logEvent("COLLECTION_MOBILE_MORE_CLICK")
                    val sheet = WebViewSheet().also {
                        it.title = "Consent Form"
                        it.url = "consent"
                        it.anchor = "mobile"
                        it.localized = true
                    }
                    sheet.show(activity)
                }
            )
        }
    }

    fun initViews(context: Context) {
        // attachToRoot is true, so the layout's views become children of this form; every
        // findViewById below depends on this inflation having happened first.
        LayoutInflater.from(context)
            .inflate(R.layout.telvolio_tos_checkbox_form, this, true)

        agreeAllCheckbox = findViewById(R.id.telvolio_terms_agree_all_checkbox)
        agreeTermsBulletPoint = findViewById(R.id.telvolio_terms_brinetia_tos_bullet_point)
        agreePrivacyBulletPoint = findViewById(R.id.telvolio_terms_brinetia_privacy_bullet_point)
        agreeCollectionPersonalBulletPoint =
            findViewById(R.id.telvolio_terms_collection_personal_bullet_point)
        agreeCollectionMobileBulletPoint =
            findViewById(R.id.telvolio_terms_collection_mobile_bullet_point)
        collectionMobileSub =
            findViewById(R.id.telvolio_terms_collection_mobile_sub)
        agreeAgeBulletPoint =
            findViewById(R.id.telvolio_terms_age_bullet_point)

        // Only this row gets false as the second argument and a callback holding this form; the
        // individual bullet points all pass true and no callback.
        agreeAllCheckbox.setTextWithAsterisk(
            context.getText(R.string.telvolio_terms_agree_all),
            false,
            TermsCheckboxCallback(this)
        )

        agreeTermsBulletPoint.setTextWithAsterisk(
            context.getText(R.string.telvolio_terms_brinetia_tos),
            true
        )

        agreePrivacyBulletPoint.setTextWithAsterisk(
            context.getText(R.string.telvolio_terms_brinetia_privacy),
            true
        )

        agreeCollectionPersonalBulletPoint.setTextWithAsterisk(
            context.getText(R.string.telvolio_terms_collection_personal),
            true
        )

        agreeCollectionMobileBulletPoint.setTextWithAsterisk(
            context.getText(R.string.telvolio_terms_collection_mobile),
            true
        )

        // This sub-line gets no asterisk text and is only tinted with the theme's secondary text
        // colour.
        collectionMobileSub.setTextColor(TelvoLio.colors.secondaryText)

        agreeAgeBulletPoint.setTextWithAsterisk(
            context.getText(R.string.telvolio_terms_age),
            true
        )
    }

    /**
     * Synchronized on this instance, so concurrent toggles run one at a time and each checkbox
     * update stays paired with its own onComplete call.
     */
    @Synchronized
    fun setAllChecked(newState: Boolean) {
        // Skipped when no analytics object is held. For example, newState true logs the tag with
        // the suffix "TRUE".
        AnalyticsHolder.analytics?.logTagged(
            "TERMS_FORM_CHECKBOX_TOGGLE_",
            newState.toString().uppercase(),
            this.context
        )

        agreeAllCheckbox.setChecked(newState, true)
        // Runs after the checkbox shows the new state and passes on that same value.
        onComplete(newState)
    }
}
