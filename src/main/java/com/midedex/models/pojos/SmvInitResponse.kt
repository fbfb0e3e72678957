/*
 * Reply of initKey: a numeric code, a status and an optional Data payload.
 */
package com.midedex.models.pojos

import com.google.gson.annotations.SerializedName

class SmvInitResponse {
    @SerializedName("code")
    var code: Int = 0

    @SerializedName("status")
    var status: String? = null

    @SerializedName("data")
    var data: Data? = null

}
