/*
 * Holds process-wide service URLs and preference key names, plus the mutable baseUrl and extras.
 */
package com.midedex.utils

import com.midedex.models.ConfigKey

object SmvConfig {
    val apiUrl = "https://api.streaming.example/"
    val appsUrl = "https://apps.streaming.example/"
    val oauthUrl = "https://oauth.streaming.example/"

    /**
     * A non-empty value replaces appsUrl in StreamUrlBuilder.
     */
    var baseUrl = ""

    val preferencesName = "mSharedPreference"
    val accessTokenKey = "access_token"
    val endpointKey = "endpoint_key"
    val identityKey = "identity"

    var extras : HashMap<ConfigKey,Any?>? = null
}
