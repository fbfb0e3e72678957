/*
 * Talks to the backend through Retrofit services and keeps the device identity and access token in
 * SharedPreferences. init must run first, because every other method dereferences the preferences
 * or services with !!. The usual order is requestInitKey, whose response a caller can pass to
 * saveIdentity, and then requestAccessToken, which sends the saved identity as credentials and
 * saves the returned token. loadIdentityKey reads these values back, and sendAnalytics tags each
 * stats map with the saved endpoint key.
 */
package com.midedex.models

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.midedex.models.api.RetrofitServiceFactory
import com.midedex.models.api.SmvManagerService
import com.midedex.models.api.SmvOauthService
import com.midedex.models.api.SmvVersionService
import com.midedex.models.pojos.SmvAccessTokenResponse
import com.midedex.models.pojos.SmvIdentityKey
import com.midedex.models.pojos.SmvInitResponse
import com.midedex.utils.ErrorMapper
import com.midedex.utils.SmvConfig
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SmvDataManager(private val context: Context) {
    private var managerService: SmvManagerService? = null
    private var oauthService: SmvOauthService? = null
    private var versionService: SmvVersionService? = null
    /**
     * A separate service, used only for registering the notification token.
     */
    private var registrationService: SmvManagerService? = null
    /**
     * Null until init runs. Every save and load method requires it.
     */
    private var preferences: SharedPreferences? = null
    private val TAG = SmvDataManager::class.java.simpleName

    fun init(mSharedPreferences: SharedPreferences) {
        preferences = mSharedPreferences
        managerService = RetrofitServiceFactory.getInstance()!!
            .getManagerService(context)
        oauthService = RetrofitServiceFactory.getInstance()!!
            .getOauthService(context)
        versionService = RetrofitServiceFactory.getInstance()!!
            .getVersionService()
        registrationService = RetrofitServiceFactory.getInstance()!!
            .getAppsManagerService()
    }

    /**
     * Requires a non-null response, data and expireIn. For example, an expireIn of 3600 saved when
     * the clock reads 1000000 ms stores 4600000.
     */
    fun saveAccessToken(response: SmvAccessTokenResponse?) {
        val editor = preferences!!.edit()
        editor.putString("access_token", response!!.data!!.accessToken)
        // The lifetime comes in seconds; the expiry is kept in milliseconds since the epoch.
        editor.putString(
            "expire_in",
            (response.data!!.expireIn!!.toLong() * 1000 + System.currentTimeMillis()).toString()
        )
        // commit writes synchronously, so requestAccessToken has the token on disk before it calls
        // onSuccess.
        editor.commit()
    }

    /**
     * Stores the three values that loadIdentityKey reads back and leaves the access token as it
     * is. A null response or null data throws.
     */
    fun saveIdentity(response: SmvInitResponse?) {
        val editor = preferences!!.edit()
        editor.putString("identity_key", response?.data!!.identityKey)
        editor.putString("identity_secret", response.data!!.identitySecret)
        editor.putString("endpoint_key", response.data!!.endpointKey)
        editor.commit()
    }

    fun sendNotificationToken(notification_token: String, identityKey: String) {
        // Passes the fixed strings setNotificationToken, android and prod alongside the token and
        // identity key. TokenCallback discards the result.
        registrationService!!.postRegistration(
            "setNotificationToken",
            "android",
            notification_token,
            identityKey,
            "prod"
        )
            .enqueue(TokenCallback())
    }

    fun sendAnalytics(stats: HashMap<String, String>) {
        // Changes the caller's map. Before saveIdentity has run, the value is the placeholder
        // no_endpoint_key.
        stats["endpoint_key"] = loadIdentityKey().endpoint_key
        // The map's type value is also passed as its own argument, so a map without type throws
        // before any request is made.
        managerService!!.sendAnalyticsData(getConfigValue(ConfigKey.SMV_AppKey), stats["type"]!!, stats)
            .enqueue(
                AnalyticsCallback()
            )
    }

    fun getConfigValue(key: ConfigKey): String {
        // toString accepts extras values that are not strings.
        return SmvConfig.extras!![key]!!.toString()
    }

    /**
     * Never leaves a field null: a missing preference gets a placeholder, and expires_in defaults
     * to 0.
     */
    fun loadIdentityKey(): SmvIdentityKey {
        val identityKey = SmvIdentityKey()
        identityKey.identity_key = preferences!!.getString("identity_key", "no_identity_key")!!
        identityKey.endpoint_key = preferences!!.getString("endpoint_key", "no_endpoint_key")!!
        identityKey.identity_secret = preferences!!.getString("identity_secret", "no_identity_secret")!!
        identityKey.access_token = preferences!!.getString("access_token", "no_access_token")!!
        identityKey.expires_in = preferences!!.getString("expire_in", "0")!!
        return identityKey
    }

    fun requestInitKey(
        map: HashMap<String, String>?,
        callback: ApiCallback<SmvInitResponse?>?
    ) {
        // map must be non-null. InitCallback hands the raw response body to callback.
        managerService!!.initKey(getConfigValue(ConfigKey.SMV_AppKey), map!!)
            .enqueue(InitCallback(callback))
    }

    fun requestAccessToken(callback: ApiCallback<SmvAccessTokenResponse?>?) {
        // An exception thrown while building or enqueueing the call, such as one from a null
        // service or a missing config value, reaches callback.onError instead of propagating.
        try {
            oauthService!!.accessToken(buildBasicAuth(), buildTokenParams())
                .enqueue(object : Callback<SmvAccessTokenResponse?> {
                    override fun onResponse(
                        call: Call<SmvAccessTokenResponse?>,
                        response: Response<SmvAccessTokenResponse?>
                    ) {
                        // Retrofit gives a null body for a non-2xx reply. That case becomes an
                        // error carrying the HTTP code and message.
                        if (response.body() != null) {
                            saveAccessToken(response.body())
                            callback!!.onSuccess(response.body())
                        } else {
                            callback!!.onError(Throwable("Request AccessToken : Code = " + response.code() + " message = " + response.raw().message()))
                        }
                    }

                    override fun onFailure(call: Call<SmvAccessTokenResponse?>, t: Throwable) {
                        // Transport failures pass through ErrorMapper.mapError before they reach
                        // the caller.
                        callback!!.onError(ErrorMapper.mapError(t))
                    }
                })
        } catch (error: Throwable) {
            error.printStackTrace()
            callback!!.onError(ErrorMapper.mapError(error))
        }
    }

    fun buildBasicAuth(): String {
        // Joins the OAuth client key and password with a colon, and a missing value is formatted
        // as the text null.
        val creds = String.format(
            "%s:%s",
            SmvConfig.extras!![ConfigKey.SMV_OauthClientKey],
            SmvConfig.extras!![ConfigKey.SMV_OauthClientPwd]
        )
        // NO_WRAP keeps the Base64 text on one line, as a header value needs.
        return "Basic " + Base64.encodeToString(creds.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Uses the saved identity as credentials for the endpoint_credentials grant. Before
     * saveIdentity has run, it sends the placeholders.
     */
    fun buildTokenParams(): HashMap<String, String> {
        val identityKey = loadIdentityKey()
        val map = HashMap<String, String>()
        map["identity_key"] = identityKey.identity_key
        map["secret"] = identityKey.identity_secret
        map["grant_type"] = "endpoint_credentials"
        return map
    }

    /**
     * Result hook for requestInitKey and requestAccessToken. onError receives mapped or newly
     * built Throwables.
     */
    interface ApiCallback<T> {
        fun onSuccess(value: T)
        fun onError(throwable: Throwable)
    }

    /**
     * Unlike requestAccessToken, it passes even a null body to onSuccess, so callers must check
     * for null.
     */
    class InitCallback(private val callback: ApiCallback<SmvInitResponse?>?) : Callback<SmvInitResponse?> {
        override fun onFailure(call: Call<SmvInitResponse?>, t: Throwable) {
            callback!!.onError(ErrorMapper.mapError(t))
        }

        override fun onResponse(
            call: Call<SmvInitResponse?>,
            response: Response<SmvInitResponse?>
        ) {
            callback!!.onSuccess(response.body())
        }
    }

    /**
     * Ignores both outcomes of the token registration call.
     */
    class TokenCallback : Callback<Void?> {
        @SuppressLint("LogNotTimber")
        override fun onFailure(call: Call<Void?>, t: Throwable) {
        }

        @SuppressLint("LogNotTimber")
        override fun onResponse(call: Call<Void?>, response: Response<Void?>) {
        }
    }

    /**
     * Ignores both outcomes, so a failed analytics send is not reported.
     */
    class AnalyticsCallback : Callback<String?> {
        override fun onFailure(call: Call<String?>, t: Throwable) {
        }

        override fun onResponse(
            call: Call<String?>,
            response: Response<String?>
        ) {
        }

    }
}
