/*
 * Exposes the held Analytics instance, which stays null until a value is assigned.
 */
package app.analytics

import app.core.ValueHolder
import com.brinetia.common.analytics.Analytics

object AnalyticsHolder : ValueHolder<Analytics>() {
    val analytics: Analytics? get() = value
}
