/*
 * Open holder for a video entry's skey, id, video flag and url; toString labels the flag
 * has_video.
 */
package com.midedex.models.pojos

open class Vod {
	var skey: String? = null
	var id = 0
	var isHasVideo = false
	var url: String? = null
	override fun toString(): String {
		return "Vod{skey = '" + skey + "',id = '" + id + "',has_video = '" + isHasVideo + "',url = '" + url + "'}"
	}
}
