package com.midedex.models.pojos

import com.google.gson.annotations.SerializedName

/**
 * Gson model for one entry of Data.elements: a type beside optional cell, live and vod objects,
 * each null when missing. toString leaves vod out.
 */
open class ElementsItem {
    @SerializedName("type")
    var type: String? = null

    @SerializedName("cell")
    var cell: Cell? = null

    @SerializedName("live")
    var live: Live? = null

    @SerializedName("vod")
    var vod: Vod? = null

    override fun toString(): String {
        return "ElementsItem{" +
                "type = '" + type + '\'' +
                ",cell = '" + cell + '\'' +
                ",live = '" + live + '\'' +
                "}"
    }
}
