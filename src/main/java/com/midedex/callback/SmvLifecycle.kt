/*
 * Contract for objects that are told to play, pause or stop.
 */
package com.midedex.callback

interface SmvLifecycle {
    fun onPlay()
    fun onPause()
    fun onStop()
}
