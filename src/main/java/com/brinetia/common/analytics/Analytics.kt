/*
 * Wraps an EventSink by delegation and sends each event down two paths: a JSON record for the
 * KinesisLogger recorder, and the delegate's own logEvent. The convenience methods all build a
 * name and Bundle and funnel into sendEvent. KinesisLogger holds state shared across calls. While
 * no recorder exists, events are appended to pendingEvents if that list exists. The first call
 * that finds a recorder sends that queue once, then clears it and sets pendingFlushed.
 */
package com.brinetia.common.analytics

import android.content.Context
import android.os.Bundle
import app.analytics.AnalyticsHolder
import app.analytics.EventSink
import app.analytics.KinesisLogger

class Analytics(private val configuration: EventSink) : EventSink by configuration {

	fun logEvent(eventName: String, context: Context) {
		sendEvent(eventName, context = context)
	}

	fun sendEvent(eventName: String?, eventParams: Bundle? = Bundle(), context: Context, isDynamic: Boolean = false, tag: String = "") {
		// A null name or params, or a disabled sink, drops the event without queuing it or
		// forwarding it to the sink.
		if (eventName == null || eventParams == null || !isEnabled) {
			return
		}
		// These keys are written into the caller's Bundle, so callers that pass their own Bundle
		// see it changed. The default argument creates a fresh Bundle on each call.
		eventParams.putString("PACKAGE_NAME", context.packageName)
		eventParams.putString("VERSION", sinkName)
		// Only the recorder sees this name, for example "screen/open" becomes "screen_open". The
		// sink at the end still receives the original name.
		val kinesisEventName = eventName.replace("/".toRegex(), "_")
		// The copy is taken after stamping, so the recorded params include PACKAGE_NAME and
		// VERSION.
		val kinesisParams = Bundle(eventParams)
		// If AnalyticsHolder.analytics is null, user is null and the record writes "empty" for it.
		val userProperties = AnalyticsHolder.analytics?.buildBundle(context)
		userProperties?.putString("UID", KinesisLogger.userId)
		// TS is set when the event is built, so queued events keep their original time when
		// flushed later.
		userProperties?.putLong("TS", System.currentTimeMillis())
		val event = KinesisLogger.Event(kinesisEventName, kinesisParams, userProperties)
		val recorder = KinesisLogger.recorder
		if (recorder != null) {
			// events queued before the recorder existed are sent once, ahead of this one
			if (!KinesisLogger.pendingFlushed) {
				val pendingEvents = KinesisLogger.pendingEvents
				if (pendingEvents != null) {
					for (pending in pendingEvents) {
						if (pending != null) {
							val pendingParams = pending.params?.let { pending.bundleToJson(it) } ?: "empty"
							val pendingUser = pending.user?.let { pending.bundleToJson(it) } ?: "empty"
							recorder.saveRecord("{\"event\": \"${pending.name}\", \"user\": $pendingUser, \"params\": $pendingParams}", KinesisLogger.streamName)
						}
					}
				}
				KinesisLogger.pendingEvents = null
				KinesisLogger.pendingFlushed = true
			}
			val params = event.params?.let { event.bundleToJson(it) } ?: "empty"
			val user = event.user?.let { event.bundleToJson(it) } ?: "empty"
			recorder.saveRecord("{\"event\": \"${event.name}\", \"user\": $user, \"params\": $params}", KinesisLogger.streamName)
		} else {
			// no recorder yet: keep the event until one is available
			val pendingEvents = KinesisLogger.pendingEvents
			// Inserting at index size appends the event. If the list is null, the event is not
			// queued, but it still reaches the sink below.
			pendingEvents?.add(pendingEvents.size, event)
		}
		logEvent(context, eventName, eventParams, isDynamic, tag)
	}

	@JvmOverloads
	fun reportError(context: Context, domain: String?, message: String?, code: Int?, extra: String? = null, dialog: Boolean = false) {
		val eventName = if (dialog) "BRINETIA_ERROR_DIALOG" else "BRINETIA_ERROR"
		val bundle = Bundle().apply {
			putString("DOMAIN", domain ?: "NO DOMAIN")
			putString("MESSAGE", message ?: "NO MESSAGE")
			putInt("CODE", code ?: 0)
			// The template prints a null code as "null" while CODE falls back to 0. For example,
			// domain null and code 404 give "NONE_404", and a null code gives "NONE_null".
			putString("DOM_CODE", "${domain ?: "NONE"}_${code}")
			if (extra != null) {
				putString("EXTRA", extra)
			}
		}
		sendEvent(eventName, bundle, context)
	}

	fun logTagged(tag: String, eventName: String, context: Context) {
		// The tag is joined with no separator, so "home" and "Tap" become "homeTap".
		sendEvent(tag + eventName, context = context)
	}

	fun logWithParams(tag: String, eventName: String, eventParams: Bundle, context: Context) {
		sendEvent(tag + eventName, eventParams, context)
	}

	override fun buildBundle(context: Context): Bundle {
		return configuration.buildBundle(context)
	}

	override fun logEvent(context: Context, eventName: String, eventParams: Bundle, isDynamic: Boolean, tag: String) {
		configuration.logEvent(context, eventName, eventParams, isDynamic, tag)
	}

}
