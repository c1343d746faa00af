package telvolioserver

import android.content.Context
import android.os.Looper
import com.brinetia.telvolio.TelvoLio
import org.robolectric.Shadows.shadowOf

/** One servers' replacement for the whole run: the SDK's clients keep the address they were built with. */
object TestServer {
    const val KEY = "dev-key"
    val server: SdkServer by lazy { SdkServer(KEY).start().also { System.setProperty("telvolio.api.url", it.url) } }

    fun connect(context: Context): SdkServer = server.also {
        TelvoLio.setDevKey(context, KEY)
        // Android's runtime always has a default handler, which CrashHandler keeps and hands on to
        if (Thread.getDefaultUncaughtExceptionHandler() == null) Thread.setDefaultUncaughtExceptionHandler { _, e -> throw e }
    }

    /** Runs the main looper, as the host's main thread would, until [answer] gives a value. */
    fun <T> awaitMain(answer: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            answer()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no answer within 20 s")
    }
}
