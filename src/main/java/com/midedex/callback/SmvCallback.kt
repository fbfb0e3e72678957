/*
 * Contract reporting success, load error, retry, failure or cancellation of work.
 */
package com.midedex.callback

interface SmvCallback {
    fun onSuccess()

    fun onLoadError(throwable: Throwable)


    fun onRetry()

    fun onFailure(throwable: Throwable)

    fun onCancel()
}
