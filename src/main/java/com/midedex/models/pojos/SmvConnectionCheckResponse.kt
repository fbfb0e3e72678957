/*
 * Reply of requestConnectionStatus, holding the connect value with code and status.
 */
package com.midedex.models.pojos

import com.google.gson.annotations.SerializedName

data class SmvConnectionCheckResponse(
        @SerializedName("connect")
        var connect: String?,
        @SerializedName("code")
        var code: Int,
        @SerializedName("status")
        var status: String?)
