/*
 * Forwards every RequestRouter member to the router given as configuration.
 */
package com.brinetia.fraud.io

import app.fraud.api.FraudService
import app.network.route.RequestRouter

class FraudApi(val configuration: RequestRouter<FraudService>) : RequestRouter<FraudService> by configuration
