/*
 * Shows a web page inside the app under a themed action bar, and supplies the intents that lead to
 * it. The privacy and terms intents target this activity with url and title extras. onCreate reads
 * those extras before building the bar and loading the page into the web view. The support intent
 * instead asks the system to view a URL outside this activity. When the page is the privacy one, a
 * user-id copy view is also shown.
 */
package com.brinetia.telvolio.mixlist

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.telvolio.launch.TelvoLioBaseActivity
import app.image2.ImageLoader
import app.user.UserStore
import user.profile.UserProfileUpdater
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.views.TelvoLioWebView
import com.brinetia.telvolio.views.UserIdCopy
import java.util.Locale

/**
 * Activity showing a web page, used for the privacy policy and terms of use.
 */
class TelvoLioWebActivity: TelvoLioBaseActivity() {

    companion object IntentFactory {
        fun privacyUrl(context: Context) = context.getString(R.string.telvolio_privacy_url)

        fun privacyIntent(context: Context) =
            Intent(context, TelvoLioWebActivity::class.java).apply {
                putExtra("url", TelvoLioWebActivity.privacyUrl(context))
                putExtra("title", context.getString(R.string.telvolio_main_footer_privacy))
            }

        fun supportUrl(context: Context) = context.getString(R.string.telvolio_support_url)

        fun supportIntent(context: Context): Intent {
            var url = TelvoLioWebActivity.supportUrl(context)

            val user = UserProfileUpdater.getLocalUser(context)
            user?.let {
                // The pair starts with '&', so the support URL string is expected to already hold
                // a query part. With no local user, the URL stays unchanged and no id is added.
                url += "&tf_1260814592489=${user.uid}"
            }

            // An ACTION_VIEW intent with no component lets the system choose an app to open the
            // support page, unlike the explicit intents to this activity.
            return Intent(Intent.ACTION_VIEW).setData(Uri.parse(url))
        }

        fun termsUrl(context: Context) = context.getString(R.string.telvolio_terms_url)

        fun termsIntent(context: Context) =
            Intent(context, TelvoLioWebActivity::class.java).apply {
                putExtra("url", TelvoLioWebActivity.termsUrl(context))
                putExtra("title", context.getString(R.string.telvolio_main_footer_terms_of_use))
            }
    }

    private lateinit var url: String
    private lateinit var title: String

    private lateinit var webView: TelvoLioWebView

    override fun onBackPressed() {
        super.onBackPressed()

        // This runs right after super, which finishes the activity by default, so the exit fades
        // out. The back arrow routes here too, so it gets the same animation.
        overridePendingTransition(
                R.anim.telvolio_nothing, R.anim.telvolio_fade_out)
    }

    /**
     * Setup action bar in header of page.
     */
    private fun setupActionBar() {
        val back = findViewById<ImageView>(R.id.telvolio_action_bar_back_button).apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    onBackPressed()
                }
            })
        }

        findViewById<TextView>(R.id.telvolio_action_bar_title).apply {
            // capitalize upper-cases only the first character, so "terms of use" becomes "Terms of
            // use". title must already be assigned, or the lateinit read throws.
            text = title.capitalize(Locale.getDefault())
            setTextColor(TelvoLio.colorMainTopBarText)
        }

        ImageLoader.instance.apply {
            loadImage(back, "icon_back_arrow_white")
            loadUrl(findViewById(R.id.telvolio_action_bar_background),
                    "HeaderFooterBackground")
            loadUrl(findViewById(R.id.telvolio_action_bar_logo),
                    "Brinetia")
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.telvolio_web_activity)

        // If either extra is missing, onCreate returns here with the layout already set, and no
        // page is loaded.
        url = intent.getStringExtra("url") ?: return
        title = intent.getStringExtra("title") ?: return

        webView = findViewById(R.id.telvolio_activity_webview)

        setupActionBar()

        findViewById<UserIdCopy>(R.id.telvolio_activity_web_uid_copy).also {
            // The copy view is updated and made visible only for the privacy URL. Other pages
            // leave it at its layout visibility.
            if (it.isPrivacyUrl(this, url)) {
                it.updateUrl(this, url)
                it.visibility = View.VISIBLE
            }
        }

        webView.loadUrl(url)
    }

    override fun onPause() {
        super.onPause()
        // Asks the web view to hide its loader on every pause.
        webView.hideLoader()
    }
}
