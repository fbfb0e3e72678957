/*
 * Groups a nullable element list with name, type, title and render strings.
 */
package com.dalravan.padrepio.tv.network.models

data class Data(

	val elements: List<ElementsItem>? = null,
	val name: String? = null,
	val type: String? = null,
	val title: String? = null,
	val render: String? = null
)
