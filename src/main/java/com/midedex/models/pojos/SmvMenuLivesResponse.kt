/*
 * Gson-mapped response holding a numeric code, an optional Data payload and a status string, with
 * a readable toString for logging.
 */
package com.midedex.models.pojos

import com.google.gson.annotations.SerializedName

class SmvMenuLivesResponse {
	@SerializedName("code")
	var code: Int = 0

	@SerializedName("data")
    var data: Data? = null

	@SerializedName("status")
    var status: String? = null
 
	override fun toString(): String {
		return "SmvMenuLivesResponse{code = '" + code + "',data = '" + data + "',status = '" + status + "'}"
	}
}
