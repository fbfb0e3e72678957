/*
 * Builds an HLS playlist URL for a live id, embedding the session identity's access token.
 */
package com.midedex.utils

import android.content.Context
import android.net.Uri

class StreamUrlBuilder {
    companion object {
        fun buildStreamUrl(id_live:String,context:Context):String{
            // With baseUrl set, the path gets an apps/ prefix. For example, id 7 gives appsUrl +
            // "index-live-7-0-<token>.m3u8".
            return if (SmvConfig.baseUrl.length > 0)
                   Uri.parse("${SmvConfig.baseUrl}" +
                           "apps/index-live-${id_live}-0-${IdentityStore.getSession().getIdentity()!!.accessToken}.m3u8").toString()
            else
                Uri.parse("${SmvConfig.appsUrl}" +
                        "index-live-${id_live}-0-${IdentityStore.getSession().getIdentity()!!.accessToken}.m3u8").toString()
        }
    }
}
