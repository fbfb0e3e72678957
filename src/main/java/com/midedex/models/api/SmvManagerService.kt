/*
 * Declares the manager API calls as Retrofit routes, resolved against whichever base URL the
 * factory gave the proxy. Form-encoded POSTs send their @Field and @FieldMap values as a
 * url-encoded body. Maps marked encoded = true are written as given, so their keys and values must
 * already be url-encoded, while @Path values are encoded by Retrofit.
 */
package com.midedex.models.api

import com.midedex.models.pojos.CheckAccountResponse
import com.midedex.models.pojos.SmvAuthResponse
import com.midedex.models.pojos.SmvConnectionCheckResponse
import com.midedex.models.pojos.SmvConsumptionResponse
import com.midedex.models.pojos.SmvInitResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface SmvManagerService {

    @FormUrlEncoded
    @POST("v2/client/device/init/{appKey}")
    fun initKey(
        @Path("appKey") appKey: String,
        @FieldMap(encoded = true) deviceInfos: HashMap<String, String>
    ): Call<SmvInitResponse>

    @FormUrlEncoded
    @POST("v2/client/{appKey}/check_connect")
    fun checkAccount(
        @Path("appKey") appKey: String,
        @FieldMap(encoded = true) identityInfos: HashMap<String, String>
    ): Call<CheckAccountResponse>

    /**
     * The "." route resolves to the base URL itself, so the request goes to that base with these
     * five query parameters; Call<Void> discards the body.
     */
    @GET(".")
    fun postRegistration(
        @Query("aid") aid: String,
        @Query("type") type: String,
        @Query("notification_token") notification_token: String,
        @Query("device_token") device_token: String,
        @Query("device_status") device_status: String
    ): Call<Void>

    /**
     * When called through the manager client, AccessTokenInterceptor's header() replaces this
     * value with the stored identity's token whenever one loads; the value passed here stays only
     * if loading fails.
     */
    @FormUrlEncoded
    @POST("v2/client/{appKey}/consumption/post")
    fun sendConsumption(
        @Header("Smv-Access-Token") access_token: String?,
        @Path("appKey") appKey: String,
        @Field("identity_key") msisdn: String?,
        @Field("time") time: String
    ): Call<SmvConsumptionResponse>

    @FormUrlEncoded
    @POST("v2/client/{appKey}/statistic/{type}")
    fun sendAnalyticsData(
        @Path("appKey") appKey: String,
        @Path("type") type: String,
        @FieldMap(encoded = true) stats: HashMap<String, String>
    ): Call<String>

    /**
     * The same header replacement applies here when this proxy comes from getManagerService.
     */
    @FormUrlEncoded
    @POST("v2/company/user/authenticate")
    fun authenticate(
        @Header("Smv-Access-Token") access_token: String?,
        @Field("identity_type") identity_type: String,
        @Field("identity_key") identity_key: String,
        @Field("secret") secret: String,
        @Field("endpoint") endpoint: String,
        @Field("basic_auth_key") basic_auth_key: String
    ): Call<SmvAuthResponse>

    @GET("v2/company/{companyKey}/identity/{identity_key}/check")
    fun requestConnectionStatus(
        @Path("companyKey") companyKey: String,
        @Path("identity_key") identityKey: String
    ): Call<SmvConnectionCheckResponse>

    /**
     * Both ids are substituted inside the literal segment, e.g. appID 7 and liveID 3 give
     * "Dalravan.Client(7).Live(3).read".
     */
    @GET("v2/client/access/Dalravan.Client({appID}).Live({liveID}).read")
    fun verificationUserRights(
        @Path("appID") appID: String,
        @Path("liveID") liveID: String
    ): Call<String>
}
