package autoclicker

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import app.userhandler.UserPlayHandler
import app.util2.RequestSigner
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.user.User
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import telvolioserver.SdkServer
import telvolioserver.TestServer
import user.profile.UserProfileUpdater

@RunWith(RobolectricTestRunner::class)
class AutoClickerManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = TestServer.connect(context)

    private fun install(pkg: String) = shadowOf(context.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg }
    })

    @Test
    fun anInstalledClickerOnTheServersListIsReported() {
        runBlocking { TelvoLio.checkIfEligible(context, "clicker-user") }
        server.players["clicker-uid"] = SdkServer.Player("clicker-uid", "clicker-user")
        UserProfileUpdater.saveLocalUser(context, User(JSONObject().put("uid", "clicker-uid").put("huid", "clicker-user")))
        val salt = AutoClickerManager(context, UserPlayHandler()).pid
        server.clickerHashes += RequestSigner.sha1("com.example.tapper" + salt)

        install("com.example.tapper")
        val first = runBlocking { AutoClickerManager(context, UserPlayHandler()).fetchAndCheck() }
        assertEquals(RequestSigner.sha1("com.example.tapper" + salt), server.players.getValue("clicker-uid").firstClicker)
        assertEquals(first.first, server.players.getValue("clicker-uid").firstClicker)
    }
}
