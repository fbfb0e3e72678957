/*
 * Holds two mutable flags and a login type, read from JSON keys via Gson.
 */
package com.dalravan.padrepio.tv.network.models

import com.google.gson.annotations.SerializedName

data class RemoteData(

    @SerializedName("cancel_access")
    var cancel_access: Boolean,

    @SerializedName("debug_mode")
    var debug_mode: Boolean,

    @SerializedName("login_type")
    var login_type: String
)
