/*
 * Holds one IP address as a string, compared by value.
 */
package com.dalravan.padrepio.tv.network.models

data class AddressIp(
    val ip: String,
)
