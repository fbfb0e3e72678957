/*
 * Pairs an optional Vod with a type string and a Cell.
 */
package com.dalravan.padrepio.tv.network.models

import com.midedex.models.pojos.Vod

data class ElementsItem(

	val vod: Vod? = null,
	val type: String? = null,
	val cell: Cell? = null
)
