package com.midedex.interfaces

/**
 * What the application hears of the library's start (SmvManager.initialize) and of its token.
 */
interface SmvCallback {
    /**
     * Only onInitSuccess leads MainActivity on toward the live.
     */
    fun onConfigIncomplete()
    fun onNotInitialized()
    fun onInitSuccess()
    fun onInitError(throwable: Throwable)
    fun onAccessTokenError(throwable: Throwable)
}
