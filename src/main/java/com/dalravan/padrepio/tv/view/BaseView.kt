package com.dalravan.padrepio.tv.view

import android.content.Context

/**
 * Base interface for view to display default errors and listeners in context
 */
interface BaseView {
    /**
     * Presenters pass this context to the API client to build it.
     */
    fun getContext(): Context
    fun onNoConnectivity()
}
