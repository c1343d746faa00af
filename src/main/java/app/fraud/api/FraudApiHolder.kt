/*
 * Holds the shared FraudApi instance through ValueHolder, read as a nullable value.
 */
package app.fraud.api

import app.core.ValueHolder
import com.brinetia.fraud.io.FraudApi

internal object FraudApiHolder : ValueHolder<FraudApi>() {
    val fraudApi: FraudApi? get() = value
}
