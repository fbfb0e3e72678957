/*
 * Runs a ScheduledTask repeatedly on a Timer thread, and each run calls onRefresh on the manager
 * set into the task. stop cancels and replaces the timer so that schedule can be used again.
 */
package com.midedex.utils

import com.midedex.SmvManager
import com.midedex.callback.SmvLibraryHook
import java.util.Timer
import java.util.TimerTask

class SmvTaskScheduler {

    private var periodSeconds: Long = (1000 * 3).toLong()

    private var timer: Timer = Timer()

    fun schedule(tokenTimerTask: ScheduledTask) {
        // Delay and period are both 3000 * 1000 = 3,000,000 ms, which is fifty minutes.
        timer.schedule(tokenTimerTask, periodSeconds * 1000, periodSeconds * 1000)
    }

    fun resetTimer() {
        this.timer = Timer()
    }

    fun stop() {
        timer.cancel()
        timer.purge()
        resetTimer()
    }

    class ScheduledTask : TimerTask() {
        private var manager: SmvManager? = null
        override fun run() {
            notifyObserver(manager!!)
        }

        fun setManager(smvManager: SmvManager) {
            this.manager = smvManager
        }

        fun notifyObserver(mSmvTimerObserver: SmvLibraryHook) {
            mSmvTimerObserver.onRefresh()
        }


    }
}
