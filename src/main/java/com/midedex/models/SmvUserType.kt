/*
 * User identifier kinds; Gson maps email and msisdn, each stored as its string.
 */
package com.midedex.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
enum class SmvUserType(val value: String) {
    @SerializedName("email")
    MAIL("email"),
    @SerializedName("msisdn")
    MSISDN("msisdn")
}
