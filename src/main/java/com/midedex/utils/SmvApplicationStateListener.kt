/*
 * Forwards process lifecycle events to one SmvLifecycle: creation and start both call onPlay, and
 * stop calls onStop.
 */
package com.midedex.utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.midedex.callback.SmvLifecycle

class SmvApplicationStateListener : LifecycleObserver {

    private var activityObserver: SmvLifecycle? = null

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    internal fun appCreated() {
        activityObserver!!.onPlay()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    internal fun appStarted() {
        activityObserver!!.onPlay()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    internal fun appStopped() {
        activityObserver!!.onStop()
    }

    /**
     * Must be set before this observer is added to a lifecycle, since every handler dereferences
     * it with !!.
     */
    fun setActivityObserver(mSmvActivityObserver: SmvLifecycle) {
        this.activityObserver = mSmvActivityObserver
    }
}
