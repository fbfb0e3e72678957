/*
 * Holds identity and token values under snake_case names, each initialised non-null.
 */
package com.midedex.models.pojos

class SmvIdentityKey {
    var identity_key: String = ""
    var endpoint_key: String = ""
    var identity_secret: String = ""
    var access_token: String = ""
    var expires_in: String = ""
}
