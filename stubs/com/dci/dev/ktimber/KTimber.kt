// Stand-in for ktimber (not served): its logDebug calls, handed on to Timber.
package com.dci.dev.ktimber

import timber.log.Timber

fun logDebug(message: String) {
    Timber.d(message)
}

fun logDebug(throwable: Throwable) {
    Timber.d(throwable)
}
