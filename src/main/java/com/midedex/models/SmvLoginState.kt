/*
 * Login state; Gson maps logged and not_logged onto true and false.
 */
package com.midedex.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
enum class SmvLoginState(var value: Boolean) {
    @SerializedName("logged")
    LOGGED(true),
    @SerializedName("not_logged")
    NOT_LOGGED(false)
}
