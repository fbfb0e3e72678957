package com.dalravan.padrepio.tv.view

import com.dalravan.padrepio.tv.network.models.RemotePreferences

/**
 * Receives the remote preferences result; onNoConnectivity comes from BaseView for offline
 * failures.
 */
interface SmvErrorListener : BaseView {

    /**
     * Is called when the remote preferences have been loaded
     *
     * @param response server response
     */
    fun onPreferencesLoaded(response: RemotePreferences)

    /**
     * Is invoked when something went wrong
     *
     * @param t exception occurred
     */
    fun onError(t: Throwable)
}
