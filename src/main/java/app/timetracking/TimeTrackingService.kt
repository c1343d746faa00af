/*
 * Declares Retrofit endpoints as suspending calls that send form-encoded fields and return the raw
 * response body. The request classes in this package call these methods through the api's
 * service().
 */
package app.timetracking

import okhttp3.ResponseBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.PUT

interface TimeTrackingService {
    @POST("badges/game/launch")
    @FormUrlEncoded
    suspend fun gameLaunch(
        @Field("tz") timeZone: Int, @Field("time") time: Int,
        @Field("pid") pid: String, @Field("bid") userBid: String, @Field("plug") plugged: Int
    ): ResponseBody?

    @POST("install/addtime")
    @FormUrlEncoded
    suspend fun installAddTime(
        @Field("pid") pid: String,
        @Field("bid") bid: String,
        @Field("tz") timeZone: Int,
        @Field("time") time: Long,
        @Field("plug") plugged: Int,
        @Field("ft") fraudTime: Int?,
        @Field("camp_id") campaignId: String
    ): ResponseBody?

    @PUT("user/apps/batchadd")
    @FormUrlEncoded
    suspend fun batchAddApps(
        @Field("apps") apps: String,
        @Field("bid") bid: String,
        @Field("mt") mistTime: Long?
    ): ResponseBody?
}
