package com.dalravan.padrepio.tv.network.models

/**
 * The remote preferences of one environment; data is null when the back end has none.
 */
data class RemotePreferences(
    val code: Int = 0,
    val status: String? = null,
    val data: RemoteData? = null
)
