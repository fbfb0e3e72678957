/*
 * Reply of sendConsumption, with status, code and message read from the same-named JSON keys.
 */
package com.midedex.models.pojos

import com.google.gson.annotations.SerializedName

data class SmvConsumptionResponse(
    @SerializedName("status")
    var status: String,
    @SerializedName("code")
    var code: Int,
    @SerializedName("message")
    var message: String
)
