/*
 * Gson model of the checkAccount reply, holding code, message and status as strings, each left
 * null when the JSON omits it; toString prints all three.
 */
package com.midedex.models.pojos

import com.google.gson.annotations.SerializedName

class CheckAccountResponse {
    @SerializedName("code")
    var code: String? = null

    @SerializedName("message")
    var message: String? = null

    @SerializedName("status")
    var status: String? = null

    override fun toString(): String {
        return "CheckAccountResponse{" +
                "code = '" + code + '\'' +
                ",message = '" + message + '\'' +
                ",status = '" + status + '\'' +
                "}"
    }
}
