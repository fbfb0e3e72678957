/*
 * Gson model for a cell's thumbnail and title, both null when absent from the JSON; open so other
 * classes can extend it.
 */
package com.midedex.models.pojos

import com.google.gson.annotations.SerializedName

open class Cell {
    @SerializedName("thumbnail")
    var thumbnail: String? = null

    @SerializedName("title")
    var title: String? = null

    override fun toString(): String {
        return "Cell{" +
                "thumbnail = '" + thumbnail + '\'' +
                ",title = '" + title + '\'' +
                "}"
    }
}
