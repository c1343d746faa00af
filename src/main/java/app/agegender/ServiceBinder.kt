/*
 * Process-wide holder for a bound service's Messenger: the shared connection sets messenger and
 * bound when the service connects and clears both when it disconnects.
 */
package app.agegender

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Messenger

object ServiceBinder {
    var messenger: Messenger? = null
    var bound = false
    val connection: ServiceConnection = ServiceConnectionListener()

    class ServiceConnectionListener : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            messenger = Messenger(service)
            bound = true
        }

        override fun onServiceDisconnected(className: ComponentName) {
            messenger = null
            bound = false
        }
    }
}
