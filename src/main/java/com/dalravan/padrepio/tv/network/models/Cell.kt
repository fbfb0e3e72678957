/*
 * Holds an optional thumbnail and title, both null when absent.
 */
package com.dalravan.padrepio.tv.network.models

data class Cell(

	val thumbnail: String? = null,
	val title: String? = null
)
