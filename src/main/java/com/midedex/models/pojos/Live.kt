/*
 * Gson model for a live entry; id stays 0 and isHasVideo stays false when their JSON keys are
 * missing.
 */
package com.midedex.models.pojos

import com.google.gson.annotations.SerializedName

open class Live {
    @SerializedName("has_video")
    var isHasVideo: Boolean = false

    @SerializedName("id")
    var id: Int = 0

    override fun toString(): String {
        return "Live{" +
                "id = '" + id + '\'' +
                ",has_video = '" + isHasVideo + '\'' +
                "}"
    }
}
