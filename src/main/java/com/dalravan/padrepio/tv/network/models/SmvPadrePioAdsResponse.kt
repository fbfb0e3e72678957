package com.dalravan.padrepio.tv.network.models

/**
 * The ads menu: data.elements holds one element a preroll (its cell's title and its vod's id).
 */
data class SmvPadrePioAdsResponse(
    val code: Int = 0,
    val status: String? = null,
    val data: Data? = null
)
