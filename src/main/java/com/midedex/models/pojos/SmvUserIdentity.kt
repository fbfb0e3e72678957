/*
 * Data class bundling a user's key, mail, msisdn, user type, endpoint, secret, access token and
 * login state; each SerializedName matches its field name, and every field is non-null.
 */
package com.midedex.models.pojos

import com.google.gson.annotations.SerializedName
import com.midedex.models.SmvLoginState
import com.midedex.models.SmvUserType

data class SmvUserIdentity(
    @SerializedName("key")
    var key: String,
    @SerializedName("mail")
    var mail: String,
    @SerializedName("msisdn")
    var msisdn: String,
    @SerializedName("type")
    var type: SmvUserType,
    @SerializedName("endPoint")
    var endPoint: String,
    @SerializedName("secret")
    var secret: String,
    @SerializedName("accessToken")
    var accessToken: String,
    @SerializedName("loginState")
    var loginState: SmvLoginState
)
