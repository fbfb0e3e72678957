package com.dalravan.padrepio.tv.network.client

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
}
