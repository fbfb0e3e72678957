/*
 * Reads the access token and endpoint key from the preferencesName file, returning fixed
 * placeholder strings when a key is absent; IdentityStore uses a different file.
 */
package com.midedex.utils

import android.content.Context

class TokenStore {
    companion object {

        fun getAccessToken(context: Context): String {
            return context.
            getSharedPreferences(SmvConfig.preferencesName, Context.MODE_PRIVATE).getString(SmvConfig.accessTokenKey,"no_access_token")!!
        }

        fun getEndpointKey(context: Context): String {
            return context.getSharedPreferences(SmvConfig.preferencesName, Context.MODE_PRIVATE).getString(SmvConfig.endpointKey,"no_endpoint_key")!!
        }

    }
}
