/*
 * Helpers that stand the SDK up against one local SdkServer and a faked device. connect runs first
 * in each test here, as it sets the developer key and the preferences the SDK reads. The other
 * helpers seed players, installed apps, foreground events or a bound service, and awaitMain waits
 * on the main looper for answers produced on other threads.
 */
package telvolioserver

import android.app.Application
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.brinetia.telvolio.services.MessengerService
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowUsageStatsManager
import android.os.Looper
import java.time.Duration
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.user.User
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import app.prefs.PrefsStore
import app.base2.ErrorDialog
import user.profile.UserProfileUpdater
import org.robolectric.Shadows.shadowOf

/** One servers' replacement for the whole run: the SDK's clients keep the address they were built with. */
object TestServer {
    const val KEY = "dev-key"
    /**
     * The server is started, and telvolio.api.url set, on first use only; later tests reuse both,
     * and SdkServer binds port 0, so the system picks a free port.
     */
    val server: SdkServer by lazy { SdkServer(KEY).start().also { System.setProperty("telvolio.api.url", it.url) } }

    fun connect(context: Context): SdkServer = server.also {
        // SdkServer checks every request's hid against a hash that includes this key, so both
        // sides must use the same one.
        TelvoLio.setDevKey(context, KEY)
        // each test is a fresh install: no launches counted yet, no apps reported, play time recorded, no error dialog up
        PrefsStore.putInt(context, "telvolio_launch_attempts_key", 0)
        PrefsStore.putString(context, "installedApps", "")
        PrefsStore.putBoolean(context, "time_tracking_enabled", true)
        PrefsStore.putBoolean(context, "show_time_tracking_banner", false)
        ErrorDialog.anyShowing = false
        // a host app has a label, which the SDK names it by
        if (context.applicationInfo.labelRes == 0) context.applicationInfo.labelRes = android.R.string.untitled
        // Android's runtime always has a default handler, which CrashHandler keeps and hands on to
        if (Thread.getDefaultUncaughtExceptionHandler() == null) Thread.setDefaultUncaughtExceptionHandler { _, e -> throw e }
    }

    /** A player the servers know and the SDK has saved, with the SDK initialised, as after a sign-in. */
    fun knownPlayer(context: Context, uid: String, huid: String): SdkServer.Player {
        runBlocking { TelvoLio.checkIfEligible(context, huid) }
        UserProfileUpdater.saveLocalUser(context, User(JSONObject().put("uid", uid).put("huid", huid)))
        // The player is keyed by uid, which route uses to find the player on every call other than
        // login and valid.
        return SdkServer.Player(uid, huid).also { server.players[uid] = it }
    }

    /** An app installed on the device. */
    fun installApp(context: Context, pkg: String) = shadowOf(context.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg }
    })

    /** The device reports [pkg] as the app in front. */
    fun appInFront(context: Context, pkg: String) = shadowOf(context.getSystemService(UsageStatsManager::class.java)).addEvent(
        ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg).setTimeStamp(System.currentTimeMillis() - 1000)
            .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build())

    /** The system hands the session-end service's binder over when the SDK binds it; here the test plays that part. */
    fun bindSessionEndService(context: Context) {
        val bind = Intent(context, MessengerService::class.java)
        // The binder comes from a MessengerService set up here, and it is handed to whoever binds
        // this intent.
        shadowOf(context as Application).setComponentNameAndServiceForBindServiceForIntent(bind,
            ComponentName(context, MessengerService::class.java), Robolectric.setupService(MessengerService::class.java).onBind(bind))
    }

    /** Runs the main looper, its clock a little ahead of real time, until [answer] gives a value. */
    fun <T> awaitMain(answer: () -> T?): T {
        // The limit is real time. Each round advances the looper 50 ms and sleeps at least 10 ms,
        // so looper time runs up to five times real time; for example, 1 s of real time covers up
        // to 5 s of looper time.
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Null means not yet, so a null answer never ends the wait.
            answer()?.let { return it }
            // The sleep gives the server's and the SDK's background threads real time to deliver.
            Thread.sleep(10)
        }
        throw AssertionError("no answer within 20 s")
    }
}
