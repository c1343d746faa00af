/*
 * Retrofit service for the user/cs endpoint: the POST sends the clicker code as form field "ac",
 * and the GET takes no parameters; both return raw response bodies.
 */
package app.fraud.api

import okhttp3.ResponseBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

interface FraudService {

    @POST("user/cs")
    @FormUrlEncoded
    suspend fun postClickerCheck(@Field("ac") clicker: String) : ResponseBody

    @GET("user/cs")
    suspend fun getClickerCheck(

    ) : ResponseBody

}
