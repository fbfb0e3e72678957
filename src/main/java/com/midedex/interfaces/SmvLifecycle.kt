package com.midedex.interfaces

/**
 * The host activity's life cycle and connectivity, handed on to the library.
 */
interface SmvLifecycle {
    fun onResume()
    fun onPause()
    fun onDestroy()
    /**
     * onReconnect carries connectivity; the other three mirror the activity's callbacks.
     */
    fun onReconnect()
}
