package com.midedex.models.api

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Re-sends a request once when the first response is not successful (non-2xx).
 */
class RetryInterceptor : Interceptor {

    private val logTag = RetryInterceptor::class.java.simpleName

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // Exceptions from proceed are not caught, so network errors propagate without a retry.
        var response = chain.proceed(request)
        // With the limit below, at most two calls go out per request.
        var tryCount = 0
        // Retries a failed request at most once
        while (!response.isSuccessful && tryCount < 1) {
            tryCount++
            // The failed response is closed before the request goes out again
            response.close()
            response = chain.proceed(request)
        }
        return response
    }
}
