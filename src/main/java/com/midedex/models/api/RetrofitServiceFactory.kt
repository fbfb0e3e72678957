/*
 * Builds and caches Retrofit service proxies for the manager, apps, OAuth and version endpoints,
 * each on its own OkHttp client. Every getter picks its base URL the same way: a non-empty
 * SmvConfig.baseUrl gets a fixed segment appended, otherwise a dedicated configured URL is used as
 * given. The manager and OAuth getters read the "debug_mode" flag from the "remote" preferences
 * and, while it is on, build a fresh client with a Gander interceptor on every call. The apps and
 * version getters build once and ignore that flag.
 */
package com.midedex.models.api

import android.content.Context
import android.content.SharedPreferences
import com.ashokvarma.gander.GanderInterceptor
import com.midedex.utils.SmvConfig
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitServiceFactory {

    /**
     * Reassigned from the given Context on each call to getManagerService or getOauthService; the
     * other getters never read it.
     */
    private var preferences: SharedPreferences? = null

    @Volatile
    private var managerService: SmvManagerService? = null
    @Volatile
    private var oauthService: SmvOauthService? = null
    @Volatile
    private var versionService: SmvVersionService? = null
    @Volatile
    private var appsManagerService: SmvManagerService? = null

    /**
     * Starts as the object itself and is only ever assigned this, so getInstance returns
     * RetrofitServiceFactory.
     */
    private var instance: RetrofitServiceFactory? = this

    fun getManagerService(context: Context): SmvManagerService? {
        preferences = context.getSharedPreferences("remote", Context.MODE_PRIVATE)

        // Rebuilt on every call while debug mode is on
        if (managerService == null || preferences!!.getBoolean("debug_mode", false)) {
            // With debug mode off, a cached service is returned without locking. While it is on,
            // every call replaces the cached service with a new client and proxy, and callers
            // holding an older reference keep using the old one.
            synchronized(RetrofitServiceFactory::class.java) {
                val builder = OkHttpClient.Builder()
                // OkHttp runs application interceptors in the order added: the token header is set
                // first, RetryInterceptor then sends the request at most twice, and Gander, added
                // last, sits inside the retry and so records each attempt separately.
                builder.addInterceptor(AccessTokenInterceptor(context))
                builder.addInterceptor(RetryInterceptor())

                if (preferences!!.getBoolean("debug_mode", false)) {
                    val gander = GanderInterceptor(context)
                    // FOREVER keeps every captured request and response instead of pruning them
                    // after a period.
                    gander.retainDataFor(GanderInterceptor.Period.FOREVER)
                    builder.addInterceptor(gander)
                }

                // Retrofit rejects a base URL that does not end in "/", so the appended segment
                // keeps that slash; for a custom base, "v2/client/device/init/{appKey}" resolves
                // to that base plus "api/v2/client/device/init/KEY".
                managerService = if (SmvConfig.baseUrl.isNotEmpty()) {
                    val retrofit = Retrofit.Builder()
                        .baseUrl(SmvConfig.baseUrl + "api/")
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(builder.build())
                        .build()
                    retrofit.create(SmvManagerService::class.java)
                } else {
                    val retrofit = Retrofit.Builder()
                        .baseUrl(SmvConfig.apiUrl)
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(builder.build())
                        .build()
                    retrofit.create(SmvManagerService::class.java)
                }
            }
        }

        return managerService
    }

    /**
     * Only RetryInterceptor is installed here, so requests made through this proxy get no
     * automatic access token header and no Gander capture.
     */
    fun getAppsManagerService(): SmvManagerService? {
        if (appsManagerService == null) {
            // Double-checked locking on SmvVersionService's class, the same lock getVersionService
            // uses; the inner null check stops a thread that waited on the lock from building a
            // second proxy.
            synchronized(SmvVersionService::class.java) {
                if (appsManagerService == null) {
                    run {
                        val builder = OkHttpClient.Builder()
                        builder.addInterceptor(RetryInterceptor())

                        appsManagerService = if (SmvConfig.baseUrl.isNotEmpty()) {
                            val retrofit = Retrofit.Builder()
                                .baseUrl(SmvConfig.baseUrl + "apps/")
                                .client(builder.build())
                                .addConverterFactory(GsonConverterFactory.create())
                                .build()
                            retrofit.create(SmvManagerService::class.java)
                        } else {
                            val retrofit = Retrofit.Builder()
                                .baseUrl(SmvConfig.appsUrl)
                                .client(builder.build())
                                .addConverterFactory(GsonConverterFactory.create())
                                .build()
                            retrofit.create(SmvManagerService::class.java)
                        }
                    }
                }
            }
        }

        return appsManagerService
    }

    /**
     * Unlike the manager client, this client has no AccessTokenInterceptor, so token requests do
     * not pass through the identity lookup.
     */
    fun getOauthService(context: Context): SmvOauthService? {
        preferences = context.getSharedPreferences("remote", Context.MODE_PRIVATE)
        if (oauthService == null || preferences!!.getBoolean("debug_mode", false)) {
            synchronized(RetrofitServiceFactory::class.java) {
                val builder = OkHttpClient.Builder()

                // Gander is added before RetryInterceptor here, so it wraps the retry and records
                // only the final response of each call.
                if (preferences!!.getBoolean("debug_mode", false)) {
                    // Gander interceptor
                    val gander = GanderInterceptor(context)
                    gander.retainDataFor(GanderInterceptor.Period.FOREVER)
                    builder.addInterceptor(gander)
                }

                builder.addInterceptor(RetryInterceptor())

                // Routes resolve under "oauth/" of a custom base, so accessToken's "token.php"
                // lands in that segment, or relative to SmvConfig.oauthUrl otherwise.
                oauthService = if (SmvConfig.baseUrl.isNotEmpty()) {
                    val tokenRetrofit = Retrofit.Builder()
                        .baseUrl(SmvConfig.baseUrl + "oauth/")
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(builder.build())
                        .build()
                    tokenRetrofit.create(SmvOauthService::class.java)
                } else {
                    val tokenRetrofit = Retrofit.Builder()
                        .baseUrl(SmvConfig.oauthUrl)
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(builder.build())
                        .build()
                    tokenRetrofit.create(SmvOauthService::class.java)
                }
            }
        }

        return oauthService
    }

    /**
     * The base URL chosen here matters only for relative routes; accessVersion's route is an
     * absolute URL, which replaces it.
     */
    fun getVersionService(): SmvVersionService? {
        if (versionService == null) {
            synchronized(SmvVersionService::class.java) {
                if (versionService == null) {
                    val builder = OkHttpClient.Builder()
                    builder.addInterceptor(RetryInterceptor())

                    // Appends "api/" to the custom base, which ends in "/", as the other getters do.
                    versionService = if (SmvConfig.baseUrl.isNotEmpty()) {
                        val retrofit = Retrofit.Builder()
                            .baseUrl(SmvConfig.baseUrl + "api/")
                            .addConverterFactory(GsonConverterFactory.create())
                            .client(builder.build())
                            .build()
                        retrofit.create(SmvVersionService::class.java)
                    } else {
                        val retrofit = Retrofit.Builder()
                            .baseUrl(SmvConfig.apiUrl)
                            .client(builder.build())
                            .addConverterFactory(GsonConverterFactory.create())
                            .build()
                        retrofit.create(SmvVersionService::class.java)
                    }
                }
            }
        }

        return versionService
    }

    fun getInstance(): RetrofitServiceFactory? {
        if (instance == null) {
            synchronized(RetrofitServiceFactory::class.java) {
                if (instance == null) {
                    instance = this
                }
            }
        }
        return instance
    }
}
