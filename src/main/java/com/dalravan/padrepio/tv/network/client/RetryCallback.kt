package com.dalravan.padrepio.tv.network.client

import retrofit2.Call
import retrofit2.Callback

/**
 * Callback which tells whether another attempt is allowed after a failure
 * @param T response type
 */
abstract class RetryCallback<T> : Callback<T> {
    /**
     * Count of failed attempts
     */
    private var failureCount = 0

    /**
     * Checks if can retry another time (fewer than two failed attempts)
     *
     * @return true if can retry
     */
    val canRetry: Boolean
        get() = failureCount < 2

    /**
     * Counts the failed attempt and sends the call again
     *
     * @param call the call that failed
     */
    fun retry(call: Call<T>) {
        failureCount++
        call.clone().enqueue(this)
    }
}
