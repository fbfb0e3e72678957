/*
 * Lifecycle observer that, on each ON_STOP, asks the AppStopTracker singleton to send counters
 * with the stored access token. It always passes true, so the upload runs whenever counting is
 * enabled; create and start events do nothing.
 */
package com.midedex.smvCounter

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.midedex.utils.TokenStore

internal class SmvForegroundBackgroundObserver(private val context: Context) : LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun appStopped() {
        val appStopTracker = AppStopTracker.getInstance()!!
        appStopTracker.sendAppStop(true, context, TokenStore.getAccessToken(context))
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun appCreated() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun appStarted() {
    }
}
