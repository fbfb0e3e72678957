/*
 * Holds a single nullable string read from a "version" field.
 */
package com.midedex.models.pojos

import com.google.gson.annotations.SerializedName

class Version {
    @SerializedName("version")
    var version: String? = null
}
