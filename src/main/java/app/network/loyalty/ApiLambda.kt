package app.network.loyalty

/**
 * One call of the loyalty API, run by executeRequest; it returns the call's response body.
 */
interface ApiLambda : suspend () -> Any?
