/*
 * Hands bound clients a Messenger whose handler reacts to message code 1, a session end carrying a
 * Bundle. From that Bundle it passes the host user id and currency gained to
 * TelvoLio.sessionEndCallback and logs whether an id was present. It then shows an end-of-session
 * dialog when both a currency name and an icon are supplied. Any other code goes to the default
 * Handler.
 */
package com.brinetia.telvolio.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import app.util.logEvent
import com.brinetia.telvolio.TelvoLio

class MessengerService : Service() {
    /**
     * Replaced on every onBind, each time with a new handler.
     */
    var messenger: Messenger? = null
    override fun onBind(intent: Intent): IBinder? {
        val hostContext = applicationContext
        // Handler() with no Looper uses the calling thread's looper, and onBind runs on the main
        // thread, so messages are handled there.
        val handler = IncomingHandler(this, hostContext)
        messenger = Messenger(handler)
        return messenger!!.binder
    }

    class IncomingHandler(context: Context, applicationContext: Context) : Handler() {
        val hostContext = applicationContext
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // Session end message
                1 -> {
                    // A code 1 message whose obj is null or not a Bundle makes this cast throw.
                    val data = msg.obj as Bundle

                    val hostUserId = data.getString("hostUserId")
                    // getInt yields 0 when the key is absent, so the callback and the dialog then
                    // report zero currency.
                    val currencyGained = data.getInt("currencyGained")

                    if (hostUserId != null) {
                        // With no callback registered, nothing is invoked, yet HOST_CALLBACK_SENT
                        // is still logged.
                        TelvoLio.sessionEndCallback?.invoke(
                            hostUserId, currencyGained
                        )
                        val logData = Bundle().apply {
                            putInt("session_currency_gained", currencyGained)
                        }
                        logEvent(hostContext, "HOST_CALLBACK_SENT", logData)
                    } else {
                        logEvent(hostContext, "HOST_CALLBACK_FAIL")
                    }

                    val hostName = TelvoLio.getHostAppName(hostContext)
                    val currencyName = data.getString("currencyName")
                    val currencyIcon = data.getString("currencyIcon")

                    // This check is separate from the hostUserId check above, so the dialog can
                    // appear even after HOST_CALLBACK_FAIL.
                    if (currencyName != null && currencyIcon != null) {
                        TelvoLio.showSessionEndDialog(
                            hostContext,
                            hostName,
                            currencyName,
                            currencyIcon,
                            currencyGained
                        )
                    }
                }
                else -> super.handleMessage(msg)
            }
        }
    }
}
