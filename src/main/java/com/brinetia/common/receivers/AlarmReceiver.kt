/*
 * Handles alarm broadcasts keyed by an "alarm_type" extra. Type 1 runs
 * KinesisLogger.SubmitAllTask, and any exception it throws is logged as ON_RECEIVE_ERROR with the
 * type, message and stack trace. Other types do nothing.
 */
package com.brinetia.common.receivers

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.analytics.KinesisLogger
import app.prefs.StackTraces
import app.util.logEvent

class AlarmReceiver : BroadcastReceiver() {
	fun isAlarmSet(context: Context, requestCode: Int): Boolean {
		val intent = Intent(context, AlarmReceiver::class.java)
		intent.putExtra("alarm_type", requestCode)
		// FLAG_NO_CREATE returns null instead of creating a PendingIntent. A non-null result means
		// one with the same request code and matching intent already exists.
		return PendingIntent
			.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_NO_CREATE) != null
	}

	override fun onReceive(context: Context, intent: Intent) {
		// A missing extra yields -1, which matches no branch.
		val alarmType = intent.getIntExtra("alarm_type", -1)
		when (alarmType) {
			1 -> try {
				KinesisLogger.SubmitAllTask().execute()
			} catch (e: Exception) {
				val bundle = Bundle()
				bundle.putInt("TYPE", alarmType)
				bundle.putString("MESSAGE", e.message)
				bundle.putString("STACK_TRACE", StackTraces.toStackTraceString(e))
				context.logEvent("ON_RECEIVE_ERROR", bundle)
			}
		}
	}
}
