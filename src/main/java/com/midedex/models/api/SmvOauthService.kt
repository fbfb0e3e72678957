/*
 * Declares the single OAuth token request: a form-encoded POST to "token.php" with a
 * caller-supplied Authorization header and pre-encoded identity fields.
 */
package com.midedex.models.api

import com.midedex.models.pojos.SmvAccessTokenResponse
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

interface SmvOauthService {
    @FormUrlEncoded
    @POST("token.php")
    fun accessToken(
        @Header("Authorization") oAuthHeader: String,
        @FieldMap(encoded = true) identityKeys: HashMap<String, String>
    ): Call<SmvAccessTokenResponse>
}
