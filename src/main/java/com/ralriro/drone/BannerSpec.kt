package com.ralriro.drone

/** Resolved banner content and tint. */
data class BannerSpec(
    val key: String,
    val accent: Int,
    val bg: Int,
    val icon: String,
    val text: String
)
