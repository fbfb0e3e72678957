/*
 * Gson model for the data object carried by both init and token replies, mixing layout fields
 * (elements, name, type, title, render) with identity and token fields; each field stays null when
 * absent.
 */
package com.midedex.models.pojos

import com.google.gson.annotations.SerializedName

class Data {
    @SerializedName("elements")
    var elements: List<ElementsItem>? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("type")
    var type: String? = null

    @SerializedName("title")
    var title: String? = null

    @SerializedName("render")
    var render: String? = null

    @SerializedName("expires_in")
    var expireIn: String? = null

    @SerializedName("access_token")
    var accessToken: String? = null

    @SerializedName("endpoint_key")
    var endpointKey: String? = null

    @SerializedName("identity_key")
    var identityKey: String? = null

    @SerializedName("identity_secret")
    var identitySecret: String? = null

    /**
     * toString includes only the five layout fields, leaving the token and identity values out of
     * its output.
     */
    override fun toString(): String {
        return "Data{" +
                "elements = '" + elements + '\'' +
                ",name = '" + name + '\'' +
                ",type = '" + type + '\'' +
                ",title = '" + title + '\'' +
                ",render = '" + render + '\'' +
                "}"
    }
}
