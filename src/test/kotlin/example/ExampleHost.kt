/*
 * Plays a host game that launches the SDK, under Robolectric with native graphics, and reports the
 * SDK screen the user lands on. ExampleHostActivity starts the SDK for the userId in its intent.
 * run() starts that activity against TestServer's local server, follows two activity starts into
 * MainActivity and waits for the terms page or the game list. It then prints the visible texts and
 * saves a PNG of the window.
 */
package example

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.telvolio.R
import com.brinetia.telvolio.services.MessengerService
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import java.time.Duration
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.agegender.MixlistFragment
import app.agegender.TosFragment
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.main.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import telvolioserver.TestServer

/** What a host game does: it launches the SDK for its user. */
class ExampleHostActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing userId extra makes onCreate throw; run() always passes one.
        val userId = intent.getStringExtra("userId")!!
        TelvoLio.launchCallback(this, { println("host: SDK launched for $userId") }, userId, -1, true,
            object : TelvoLio.SessionEndCallback {
                override fun onSessionEnd(userId: String, currencyEarned: Int) = println("host: $userId earned $currencyEarned")
            })
    }
}

/**
 * The start: Robolectric plays the device. The user id comes from `-Dhuid=...`; `-Dtos=accepted`
 * makes the servers' replacement know the user as one who accepted the terms.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleHost {
    @Test
    fun run() {
        val huid = System.getProperty("huid") ?: "example-player"
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        val server = TestServer.connect(context)
        // Login finds players by huid, so the SDK's sign-in gets this player, and with tos set,
        // showTos comes back false.
        if (System.getProperty("tos") == "accepted") server.players["known-$huid"] = telvolioserver.SdkServer.Player("known-$huid", huid).apply { tos = true }
        val host = Robolectric.buildActivity(ExampleHostActivity::class.java, Intent().putExtra("userId", huid)).setup().get()
        TestServer.bindSessionEndService(context)
        var screen: Activity = host
        // The host starts the SDK's first screen, and that screen starts the next; each started
        // intent is built into a MainActivity.
        repeat(2) {
            // the SDK asked for its screen; the device starts it
            val next = TestServer.awaitMain { shadowOf(screen).nextStartedActivity }
            screen = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        }
        val main = screen as MainActivity
        val page = TestServer.awaitMain { main.supportFragmentManager.fragments.firstOrNull { it is TosFragment || it is MixlistFragment } }
        // The list must hold more than one item before the screen is captured.
        if (page is MixlistFragment) TestServer.awaitMain { main.findViewById<RecyclerView>(R.id.telvolioMixlistRecycler).adapter?.itemCount?.takeIf { it > 1 } }
        // a second for the screen's layout passes and animations
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val root = main.window.decorView
        println("screen: ${page.javaClass.simpleName}")
        texts(root).forEach { println("  $it") }
        // @GraphicsMode NATIVE on the class is what makes Robolectric draw real pixels into this
        // bitmap.
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        // The file is named after the fragment's class and placed under target/example, relative
        // to the working directory.
        val file = File("target/example/${page.javaClass.simpleName}.png").apply { parentFile.mkdirs() }
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }

    /**
     * Works depth first in child order and collects the non-blank texts of shown TextViews; a view
     * that is not shown gives nothing, either for itself or for anything under it.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
