package com.dalravan.padrepio.tv.network

import com.dalravan.padrepio.tv.BuildConfig
import com.dalravan.padrepio.tv.network.models.AddressIp
import com.dalravan.padrepio.tv.network.models.Parameter
import com.dalravan.padrepio.tv.network.models.RemotePreferences
import com.dalravan.padrepio.tv.network.models.SmvPadrePioAdsResponse
import com.dalravan.padrepio.tv.network.models.User
import com.midedex.utils.SmvConfig
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface SmvApi {

    /**
     * This API will give a list of ads videos
     *
     * @return list of ads videos
     */
    @GET("/v2/client/qouswbbmupdum/menu/menu-padre-pio-ads")
    fun getAdsVideos(): Call<SmvPadrePioAdsResponse?>

    /**
     * This api will give the address Ip of device
     *
     * @return address IP
     */
    @get:GET("/?format=json")
    val ip: Call<AddressIp?>

    /**
     * This api will send the playout details
     *
     * @param p playout parameters
     */
    @POST("/xuniplay-playerweb/playout")
    fun sendInfosForXuni(@Body p: Parameter?): Call<String?>

    /**
     * This api will send the user details
     *
     * @param user user details
     */
    @POST("/v2/custom/padrepio/update")
    fun sendInfos(@Body user: User?): Call<Any?>

    /**
     * This api will give the remote preferences of an environment
     *
     * @param environment environment name
     * @return remote preferences
     */
    @GET("v2/client/preferences/{environment}")
    fun getPref(@Path("environment") environment: String): Call<RemotePreferences?>

    companion object ApiFactory {

        private const val BASE_URL = "https://api.streaming.example"


        // Every call builds a new OkHttp client and Retrofit instance; nothing is cached between
        // calls.
        fun createApi(): SmvApi {
            val httpClient = OkHttpClient.Builder()
            val logging = HttpLoggingInterceptor()
            // BODY logs the full headers and bodies of every request and response, in debug builds
            // only: a release build logs nothing.
            logging.setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE)
            httpClient.addInterceptor(logging)
            val retrofit = Retrofit.Builder()
                .baseUrl(if (SmvConfig.baseUrl.isNotEmpty()) SmvConfig.baseUrl else BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.build())
                .build()
            return retrofit.create(SmvApi::class.java)
        }
    }
}
