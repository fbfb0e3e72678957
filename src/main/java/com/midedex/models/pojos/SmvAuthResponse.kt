/*
 * Reply of authenticate, mapped by field name to code, status and message.
 */
package com.midedex.models.pojos

class SmvAuthResponse {
    var code: Int = 0
    var status: String? = null
    var message: String? = null

}
