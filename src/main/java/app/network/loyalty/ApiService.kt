/*
 * Describes the loyalty backend's HTTP endpoints for Retrofit, which generates the implementation,
 * and each suspend method becomes one request against a relative path. GET methods put their
 * arguments in the URL as query parameters, while the FormUrlEncoded PUT and POST methods send
 * theirs as form fields. The server sees the name in each Query or Field annotation (for example
 * bid, tz or pla), not the Kotlin parameter name. Every method returns the raw ResponseBody, so
 * parsing is left to callers. The lambda classes in this package reach these endpoints through
 * same-named methods on LoyaltyRepository.cachedValue.
 */
package app.network.loyalty

import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

/**
 * Unless a registered converter says otherwise, Retrofit turns each argument into a string with
 * toString. So isNewArrival goes as true or false, Int flags such as isBackground and deviceType
 * go as numbers, and the JSONObject arguments birthday, imp and lastKey go as their JSON text. A
 * null lastKey leaves that query parameter out of the URL. The declared result is the body itself,
 * not a Response wrapper. So Retrofit raises a non-2xx status as an exception from the suspending
 * call instead of returning it, and callers that must survive failed calls have to catch it.
 */
interface ApiService {

    /**
     *
     * USER CALLS
     *
     */

    @GET("user/profile")
    suspend fun getUserProfile(
        @Query("tz")
        timezone: Int
    ): ResponseBody?

    /**
     * BANK CALLS
     */
    @GET("ledger")
    suspend fun getLedger(
        @Query("start")
        start: Long
    ): ResponseBody?

    /**
     * MARS CALLS
     */
    @FormUrlEncoded
    @PUT("mars")
    suspend fun putMarsResult(
        @Field("bid")
        bid: String,
        @Field("result")
        result: Int
    ): ResponseBody?

    /**
     * FETCH GAMES CALLS
     */
    @FormUrlEncoded
    @PUT("fetchgames")
    suspend fun putFetchGames(
        @Field("os_version")
        osVersion: String,
        @Field("pla")
        platform: String,
        @Field("device_type")
        deviceType: Int,
        @Field("device_gen")
        deviceModel: String,
        @Field("device_man")
        deviceManufacturer: String,
        @Field("user_agent")
        userAgent: String,
        @Field("bid")
        bid: String,
        @Field("ins")
        installedApps: String,
        @Field("tz")
        timezone: Int,
        @Field("bkgd")
        isBackground: Int
    ): ResponseBody?

    @GET("fetchgames/moreinstalls")
    suspend fun getMoreInstalls(
        @Query("os_version")
        osVersion: String,
        @Query("pla")
        platform: String,
        @Query("device_type")
        deviceType: Int,
        @Query("device_gen")
        deviceModel: String,
        @Query("device_man")
        deviceManufacturer: String,
        @Query("lastKey")
        lastKey: JSONObject?
    ): ResponseBody?

    /**
     * SAGE CALLS
     */
    @FormUrlEncoded
    @POST("sagelite")
    suspend fun postSagelite(
        @Field("did")
        did: String,
        @Field("bid")
        bid: String,
        @Field("os_version")
        osVersion: String,
        @Field("device_gen")
        deviceModel: String,
        @Field("device_man")
        deviceManufacturer: String
    ): ResponseBody?

    /**
     * CLICK CALLS
     */
    @FormUrlEncoded
    @PUT("clickfail")
    suspend fun putClickFail(
        @Field("pid")
        pid: String,
        @Field("oid")
        offerId: String,
        @Field("nid")
        networkId: String
    ): ResponseBody?

    @FormUrlEncoded
    @POST("click")
    suspend fun postClick(
        @Field("pid")
        pid: String,
        @Field("oid")
        offerId: String,
        @Field("nid")
        networkId: String,
        @Field("na")
        isNewArrival: Boolean,
        @Field("bid")
        bid: String,
        @Field("l_pos")
        listPosition: Int,
        @Field("g_pos")
        gamePosition: Int,
        @Field("l_type")
        listType: String,
        @Field("l_title")
        listTitle: String,
        @Field("os_version")
        osVersion: String,
        @Field("device_type")
        deviceType: Int,
        @Field("device_man")
        deviceManufacturer: String,
        @Field("trk")
        trackingLink: String,
        @Field("imp_trk")
        impressionUrl: String,
        @Field("did")
        did: String
    ): ResponseBody?

    /* GXP */

    @GET("gxphistory")
    suspend fun getGxpHistory(
        @Query("pid")
        pid: String
    ): ResponseBody?

    @FormUrlEncoded
    @POST("age-gender")
    suspend fun postAgeGender(
        @Field("bd")
        birthday: JSONObject,
        @Field("gn")
        gender: Int
    ): ResponseBody?

    @FormUrlEncoded
    @POST("impressions")
    suspend fun postImpressions(
        @Field("imp")
        imp: JSONObject
    ): ResponseBody?

    @FormUrlEncoded
    @POST("accepttos")
    suspend fun postAcceptTos(
        @Field("setTerms")
        setTerms: Boolean
    ): ResponseBody?

    @GET("userbadges")
    suspend fun getUserBadges(
        @Query("tz")
        timezoneOffset: Int
    ): ResponseBody?

    @FormUrlEncoded
    @POST("login")
    suspend fun postLogin(
        @Field("huid")
        hostUserId: String,
        @Field("labt")
        labt: Int
    ): ResponseBody?

    @GET("valid")
    suspend fun getValid(
        @Query("huid")
        hostUserId: String
    ): ResponseBody?
}
