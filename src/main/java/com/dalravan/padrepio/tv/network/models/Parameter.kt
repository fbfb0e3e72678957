/*
 * Bundles twenty required string fields covering session, asset, client, network and user details,
 * so all must be given on construction.
 */
package com.dalravan.padrepio.tv.network.models

/**
 * Timestamp and bandwidth are typed as String, so callers handle any formatting.
 */
data class Parameter(
    val sessionid: String,
    val appdomaincode: String,
    val timestamp: String,
    val assetid: String,
    val assettype: String,
    val essencetype: String,
    val useragent: String,
    val browsertype: String,
    val browserversion: String,
    val geodata: String,
    val subnet: String,
    val contenturl: String,
    val category: String,
    val isbandwidthupdate: String,
    val bandwidth: String,
    val callerip: String,
    val platform: String,
    val username: String,
    val usertype: String,
    val bandwidthtimespan: String,
)
