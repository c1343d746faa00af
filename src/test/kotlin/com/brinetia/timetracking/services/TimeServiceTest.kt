package com.brinetia.timetracking.services

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.os.Looper
import app.installs.GameHolderRegistry
import com.brinetia.loyaltyplaymixlist.data.Game
import com.brinetia.loyaltyplaymixlist.managers.GameManager
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowUsageStatsManager
import telvolioserver.TestServer

@RunWith(RobolectricTestRunner::class)
class TimeServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = TestServer.connect(context)

    private fun inFront(pkg: String) = shadowOf(context.getSystemService(UsageStatsManager::class.java)).addEvent(
        ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg).setClass("$pkg.Main")
            .setTimeStamp(System.currentTimeMillis() - 500).setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build())

    @Test
    fun aLaunchedGameSeenInFrontIsTimedAndItsPlayReachesTheServers() {
        val player = TestServer.knownPlayer(context, "timed-uid", "timed-host")
        TestServer.installApp(context, "com.example.puzzle")
        GameManager.addGames(listOf(Game(JSONObject().put("pid", "com.example.puzzle").put("oid", "o1").put("nid", "n1").put("kp", 1))), false)
        ShadowSettings.setCanDrawOverlays(true)
        // the SDK launches the game; the service's own first ticks run before it is in front, then the test runs the 2-second ticks
        GameHolderRegistry.value!!.trackGameSession(context, true, "com.example.puzzle")
        val tracking = Robolectric.buildService(TimeService::class.java, Intent().putExtra("launched_game_extra", "com.example.puzzle"))
            .create().startCommand(0, 1)
        val service = tracking.get().apply { reschedule(3_600_000) }
        Thread.sleep(1_000)
        inFront("com.example.puzzle")
        service.callback!!()
        // two minutes of play; back in the SDK, one tick sees the host app, the next ends the session and sends its time
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        inFront(context.packageName)
        service.callback!!()
        service.callback!!()
        val played = TestServer.awaitMain { player.playTime["com.example.puzzle"]?.values?.sum() }
        assertTrue("$played", played in 120_000L..125_000L)
        tracking.destroy()
    }
}
