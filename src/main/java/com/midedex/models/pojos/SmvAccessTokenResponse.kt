/*
 * Reply of the OAuth token call; with no @SerializedName, Gson matches the JSON keys code, status
 * and data by field name.
 */
package com.midedex.models.pojos

class SmvAccessTokenResponse {
    var code: Int = 0
    var status: String? = null
    var data: Data? = null

    override fun toString(): String {
        return "SmvAccessTokenResponse{" +
                "code = '" + code + '\'' +
                ",data = '" + data + '\'' +
                ",status = '" + status + '\'' +
                "}"
    }
}
