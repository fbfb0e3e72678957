/*
 * Fetches a Version; the absolute route ignores the client's base URL and substitutes the given
 * segment.
 */
package com.midedex.models.api

import com.midedex.models.pojos.Version
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

interface SmvVersionService {
    @GET("http://www.mocky.io/v2/{adress}")
    fun accessVersion(@Path("adress") adress: String): Call<Version>
}
