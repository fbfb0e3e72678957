/*
 * Builds and caches the Retrofit SmvApi that presenters reach through getInstance() then
 * getApi(context). Each request passes the auth interceptor, which logs breadcrumbs and sets token
 * and version headers, then the connectivity check, then, in debug mode only, the Gander
 * inspector. The built API lives in the companion and is shared by all callers.
 */
package com.dalravan.padrepio.tv.network.client

import android.content.Context
import android.content.SharedPreferences
import com.ashokvarma.gander.GanderInterceptor
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.midedex.SmvManager
import com.midedex.utils.SmvConfig
import com.midedex.utils.TokenStore
import com.dalravan.padrepio.tv.network.SmvApi
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * API client
 */
class ApiClient private constructor() {
    /**
     * Interceptor for outgoing requests
     *
     * @property context context
     */
    internal class AuthInterceptor(private val context: Context) : Interceptor {
        /**
         * Crashlytics gets the URL, the library state and a fixed label as breadcrumbs; the token
         * value itself is not logged.
         */
        override fun intercept(chain: Interceptor.Chain): Response {
            FirebaseCrashlytics.getInstance().log(chain.request().url().toString())
            FirebaseCrashlytics.getInstance().log(" libState:" + SmvManager.state.toString())
            FirebaseCrashlytics.getInstance().log(" access_token")
            val requestBuilder: Request.Builder = chain.request().newBuilder()
            // header() replaces any existing value of that name, so each request carries the token
            // TokenStore returns as it passes here.
            requestBuilder.header("Smv-Access-Token", TokenStore.getAccessToken(context))
            requestBuilder.header("App-Version", "527")
            return chain.proceed(requestBuilder.build())
        }
    }

    /**
     * Returns the API, building it again when debug mode is enabled
     *
     * @param context context
     * @return the configured API
     */
    fun getApi(context: Context): SmvApi? {
        prefs = context.getSharedPreferences("remote", Context.MODE_PRIVATE)
        // With debug_mode on, every call rebuilds the API; otherwise the first one built is
        // reused.
        if (api == null || prefs!!.getBoolean("debug_mode", false)) {
            synchronized(ApiClient::class.java) {
                val builder = OkHttpClient.Builder()
                // Added before the connectivity check, so breadcrumbs are logged even for requests
                // that check then fails.
                builder.addInterceptor(AuthInterceptor(context))
                builder.addInterceptor(ConnectivityInterceptor(context))

                if (prefs!!.getBoolean("debug_mode", false)) {
                    val ganderInterceptor = GanderInterceptor(context)
                    ganderInterceptor.retainDataFor(GanderInterceptor.Period.FOREVER)
                    builder.addInterceptor(ganderInterceptor)
                }
                // A non-empty SmvConfig.baseUrl gets "api/" appended, so "host/" becomes
                // "host/api/"; an empty one falls back to SmvConfig.apiUrl.
                val retrofit = Retrofit.Builder()
                    .baseUrl(if (SmvConfig.baseUrl.isNotEmpty()) SmvConfig.baseUrl + "api/" else SmvConfig.apiUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(builder.build())
                    .build()
                // Callers that kept an earlier reference, such as BasePresenter, go on using it.
                api = retrofit.create(SmvApi::class.java)
            }
        }
        return api
    }

    /**
     * Returns the shared instance of the API client
     * @return API client
     */
    fun getInstance(): ApiClient? {
        // instance starts as DEFAULT, so this returns DEFAULT without locking.
        if (instance == null) {
            synchronized(ApiClient::class.java) {
                if (instance == null) instance = DEFAULT
            }
        }
       return instance
    }

    companion object {
        /**
         * The local preferences holding the debug mode flag
         */
        private var prefs: SharedPreferences? = null

        /**
         * Static API
         */
        private var api: SmvApi? = null
        /**
         * API client
         */
        val DEFAULT = ApiClient()
        /**
         * Instance of the api client
         */
        private var instance: ApiClient? = DEFAULT
    }
}
