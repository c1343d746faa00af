package com.brinetia.telvolio.main

import android.content.ComponentName
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.telvolio.services.MessengerService
import app.agegender.LoadingFragment
import app.agegender.MixlistFragment
import app.agegender.TosFragment
import com.brinetia.telvolio.R
import com.brinetia.telvolio.TelvoLio
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import telvolioserver.TestServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = TestServer.connect(context)

    @Test
    fun aHostLaunchSignsInThroughTheTermsToTheGameList() {
        val host = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        var launched = false
        var sessionEnd: String? = null
        TelvoLio.launchCallback(host, { launched = true }, "new-player", 120, true, object : TelvoLio.SessionEndCallback {
            override fun onSessionEnd(userId: String, currencyEarned: Int) { sessionEnd = "$userId:$currencyEarned" }
        })
        TestServer.awaitMain { launched.takeIf { it } }
        val launch = shadowOf(host).nextStartedActivity
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        val splash = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val signup: Intent = TestServer.awaitMain { shadowOf(splash).nextStartedActivity }
        assertTrue(signup.getBooleanExtra("show_signup", false))
        assertTrue(splash.isFinishing)
        assertTrue(server.players.values.any { it.huid == "new-player" })

        // the system hands the bound service's binder over; here the test plays that part
        val bind = Intent(context, MessengerService::class.java)
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(bind, ComponentName(context, MessengerService::class.java),
            Robolectric.setupService(MessengerService::class.java).onBind(bind))
        val main = Robolectric.buildActivity(MainActivity::class.java, signup).setup().get()
        val terms = TestServer.awaitMain { main.supportFragmentManager.fragments.firstOrNull { it is TosFragment } }
        terms.requireView().findViewById<TermsCheckboxForm>(R.id.telvolio_earn_tos_checkbox_form).setAllChecked(true)
        terms.requireView().findViewById<android.view.View>(R.id.telvolioEarnTosAccept).performClick()
        TestServer.awaitMain { main.supportFragmentManager.fragments.firstOrNull { it is LoadingFragment } }
        assertTrue(server.players.values.first { it.huid == "new-player" }.tos)
        TestServer.awaitMain { main.supportFragmentManager.fragments.firstOrNull { it is MixlistFragment } }
        // the server's games reach the list's rows
        TestServer.awaitMain { main.findViewById<RecyclerView>(R.id.telvolioMixlistRecycler).adapter?.itemCount?.takeIf { it > 1 } }

        // back asks to leave; leaving ends the session and the host hears of it
        main.onBackPressed()
        ShadowAlertDialog.getLatestAlertDialog().findViewById<android.view.View>(R.id.telvolio_options_dialog_positive).performClick()
        assertEquals("new-player:0", TestServer.awaitMain { sessionEnd })
        assertTrue(main.isFinishing)
    }
}
