/*
 * Adds the stored identity's access token as the Smv-Access-Token header to each request passing
 * through it, loading the identity from the context first when the session holds none.
 */
package com.midedex.models.api

import android.content.Context
import com.midedex.utils.IdentityStore
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

internal class AccessTokenInterceptor(private val context: Context) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val originalRequestBuilder = original.newBuilder()

        // If no identity can be loaded, the !! throws, the exception is printed, and the request
        // still goes out without the header.
        try {
            if (IdentityStore.getSession().getIdentity() == null) {
                IdentityStore.getSession().loadIdentity(context)
            }
            val identity = IdentityStore.getSession().getIdentity()
            val authorization = identity!!.accessToken

            originalRequestBuilder.header("Smv-Access-Token", authorization)

        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return chain.proceed(originalRequestBuilder.build())
    }
}
