/*
 * Supplies the signing key and extra parameters that ParamsInterceptor adds.
 */
package app.network.route

interface ParamsProvider {

    fun getSigningKey(): String

    fun addParams(originalParams: Map<String, String>, paramsToAdd: MutableMap<String, String>)

}
