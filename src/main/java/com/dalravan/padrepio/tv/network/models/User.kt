package com.dalravan.padrepio.tv.network.models

/**
 * The user's details that sendInfos posts (the ones SessionHelper keeps).
 */
data class User(
    val first_name: String?,
    val user_name: String?,
    val email: String?
)
