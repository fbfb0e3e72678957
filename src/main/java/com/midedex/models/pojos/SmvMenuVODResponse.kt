/*
 * Holds the same code, data and status fields as the live menu response, without SerializedName
 * annotations.
 */
package com.midedex.models.pojos

class SmvMenuVODResponse {
	var code: Int = 0
	var data: Data? = null
	var status: String? = null

 
	override fun toString(): String {
		return "SmvMenuVODResponse{code = '" + code + "',data = '" + data + "',status = '" + status + "'}"
	}
}
